/*
 * Wraps Robolectric's ShadowToast.makeText and, for an app whose target SDK is below R, attaches a
 * TextView holding the text; the resource-id form resolves its text and goes through the same
 * path.
 */
package start;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast.makeText gives a toast without a view; Android gives an app that targets an
 * SDK below R one with a view holding the text, which the app's Dialogs read. The host does the
 * same.
 */
@Implements(Toast.class)
public class ShadowViewToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The test reads the app's declared target, not the running SDK, so an app targeting Q
        // (29) still gets a view under an R or later runtime.
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
        }
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
