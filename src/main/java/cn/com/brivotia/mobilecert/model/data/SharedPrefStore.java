/*
 * Stores typed key-value settings in the app-wide SharedPreferences held in AppPrefs.preferences.
 * The first getInstance call fills that field from the application context if it is still null.
 * put picks the editor method from the value's runtime type, and get picks the reader from the
 * default's type. A value must therefore be read back with a default of the same type it was
 * written with.
 */
package cn.com.brivotia.mobilecert.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.com.brivotia.mobilecert.AppPrefs;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.model.PreferenceStore;

import java.util.Set;

public class SharedPrefStore implements PreferenceStore {

    private static SharedPrefStore instance;

    private SharedPrefStore(Context context) {
        if (AppPrefs.preferences == null) {
            AppPrefs.preferences = AppUtils.getPrefs(context.getApplicationContext());
        }
    }

    public static SharedPrefStore getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefStore(context);
        }
        return instance;
    }

    @Override
    public void put(String key, Object object) {
        // Each branch commits with apply, which updates memory at once and writes to disk in the
        // background; a null value or any other type, including a Set below Honeycomb, is dropped
        // without writing.
        SharedPreferences.Editor editor = AppPrefs.preferences.edit();

        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object).apply();
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object).apply();
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object).apply();
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object).apply();
        } else if (object instanceof String) {
            editor.putString(key, (String) object).apply();
        } else if (object instanceof Set && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.putStringSet(key, (Set<String>) object).apply();
        }
    }

    @Override
    public Object get(String key, Object defaultValue) {
        // A null default, or one of an unhandled type, skips the lookup and returns the default
        // itself; if the stored value has a different type from the default, SharedPreferences
        // throws ClassCastException.
        Object value = defaultValue;
        if (defaultValue instanceof Integer) {
            value = AppPrefs.preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = AppPrefs.preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = AppPrefs.preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = AppPrefs.preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof String) {
            value = AppPrefs.preferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Set && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            value = AppPrefs.preferences.getStringSet(key, (Set<String>) defaultValue);
        }
        return value;
    }


}
