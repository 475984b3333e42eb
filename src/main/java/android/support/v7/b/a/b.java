package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b
{
  private static final ThreadLocal<TypedValue> a_4 = new ThreadLocal<TypedValue>();
  // inflated color state lists per context, keyed by resource id
  private static final WeakHashMap<Context, SparseArray<a>> b = new WeakHashMap<Context, SparseArray<a>>(0);
  private static final Object c = new Object();
  
  public static ColorStateList a(Context context, int resId)
  {
    ColorStateList colorStateList;
    if (Build.VERSION.SDK_INT >= 23)
    {
      colorStateList = context.getColorStateList(resId);
      return colorStateList;
    }
    ColorStateList cachedColorStateList = d(context, resId);
    if (cachedColorStateList != null) {
      return cachedColorStateList;
    }
    ColorStateList inflatedColorStateList = c(context, resId);
    if (inflatedColorStateList != null)
    {
      a(context, resId, inflatedColorStateList);
      return inflatedColorStateList;
    }
    return ContextCompat.getColorStateList(context, resId);
  }
  
  private static TypedValue a()
  {
    TypedValue typedValue = a_4.get();
    if (typedValue == null)
    {
      typedValue = new TypedValue();
      a_4.set(typedValue);
    }
    return typedValue;
  }
  
  private static void a(Context context, int resId, ColorStateList colorStateList)
  {
    synchronized (c)
    {
      SparseArray<a> entries = b.get(context);
      if (entries == null)
      {
        entries = new SparseArray<a>();
        b.put(context, entries);
      }
      entries.append(resId, new a(colorStateList, context.getResources().getConfiguration()));
      return;
    }
  }
  
  public static Drawable b(Context context, int resId)
  {
    return AppCompatDrawableManager.get().getDrawable(context, resId);
  }
  
  private static ColorStateList c(Context context, int resId)
  {
    if (e(context, resId)) {
      return null;
    }
    Resources resources = context.getResources();
    XmlResourceParser parser = resources.getXml(resId);
    try
    {
      ColorStateList colorStateList = ColorStateList.createFromXml(resources, parser, context.getTheme());
      return colorStateList;
    }
    catch (Exception exception)
    {
      Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", exception);
    }
    finally
    {
      parser.close();
    }
    return null;
  }
  
  private static ColorStateList d(Context context, int resId)
  {
    synchronized (c)
    {
      SparseArray<a> entries = b.get(context);
      if ((entries != null) && (entries.size() > 0))
      {
        a entry = entries.get(resId);
        if (entry != null)
        {
          // a cached entry is only valid for the configuration it was inflated with
          if (entry.b.equals(context.getResources().getConfiguration())) {
            return entry.a;
          }
          entries.remove(resId);
        }
      }
      return null;
    }
  }
  
  // true for plain color values (types 28..31), which are not state list XML
  private static boolean e(Context context, int resId)
  {
    Resources resources = context.getResources();
    TypedValue typedValue = a();
    resources.getValue(resId, typedValue, true);
    return (typedValue.type >= 28) && (typedValue.type <= 31);
  }
  
  private static class a
  {
    final ColorStateList a;
    final Configuration b;
    
    a(ColorStateList colorStateList, Configuration configuration)
    {
      this.a = colorStateList;
      this.b = configuration;
    }
  }
}
