/*
 * Robolectric shadow that stands in for the native half of IMSSdk (library "InfosecSM"): the
 * library is not loaded, and initializationNative opens SoftToken's key store.
 */
package stubs.sdk;

import android.content.Context;

import cn.com.brivotia.mobile.android.IMSSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IMSSdk.class)
public class ShadowIMSSdk {

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("InfosecSM") is skipped: SoftToken does its work.
    }

    @Implementation
    protected static boolean initializationNative(Context context) {
        return SoftToken.init(context);
    }
}
