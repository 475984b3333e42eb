/*
 * Keeps process-wide settings in static fields that the certificate, user and network classes
 * read, plus errorCode, which the synchronous calls reset and then set on failure. init must run
 * before RequestManager is first touched, because RequestManager builds its queue once from these
 * fields.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

public class IMSSdk {

    public static Context context;
    public static String protocol;
    public static String host;
    public static String servicePath;
    public static String caCertificate;

    // result of the last SDK call, 0x0457 (1111) on success
    public static int errorCode = 0x0457;

    public static boolean init(Context context, String host, String servicePath, String caCertificate) {
        IMSSdk.errorCode = 0x0457;

        IMSSdk.context = context;
        IMSSdk.host = host;
        IMSSdk.servicePath = servicePath;
        IMSSdk.caCertificate = caCertificate;
        // An empty or null CA certificate selects http, so RequestManager builds its TLS setup
        // only when a CA was given.
        if (TextUtils.isEmpty(caCertificate)) {
            protocol = "http";
        } else {
            protocol = "https";
        }
        return initializationNative(context);
    }

    private static native boolean initializationNative(Context context);

    static {
        System.loadLibrary("InfosecSM");
    }
}
