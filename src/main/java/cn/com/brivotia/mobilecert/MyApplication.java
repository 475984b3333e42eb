/*
 * Initializes the IMS SDK as early as possible and ends the process whenever the screen turns off.
 * attachBaseContext runs before onCreate, so the SDK is set up before any component starts.
 * onCreate registers a receiver for screen-off broadcasts, and onTerminate is called by that
 * receiver and by BaseActivity; it unregisters the receiver and calls System.exit(0).
 */
package cn.com.brivotia.mobilecert;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.com.brivotia.mobile.android.IMSSdk;

public class MyApplication extends Application {
    private ScreenOffReceiver screenOffReceiver;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // 初始化
        String caCert = ("https".equals("http")) ? "MIICMjCCAZugAwIBAgIERjIAATANBgkqhkiG9w0BAQUFADAjMRAwDgYDVQQKEwdpbmZvc2VjMQ8wDQYDVQQDEwZyb290Y2EwHhcNMTUxMTEwMDkzMTI3WhcNMjUxMTEwMDkzMTI3WjAjMRAwDgYDVQQKEwdpbmZvc2VjMQ8wDQYDVQQDEwZyb290Y2EwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMW2RX6rD+LwXM54zUldifcuWUMqdP6uQ1cQSbTGgcC5SLU6dGk+F3cWtJw00ypiB/XRPsLynxMCXU23TecorxHIXUL4XsrIhktFuAcaTG+4x5CJH48/bzTeIBmjcDy+k/RS+flkRsUq0v7CiD+NGG7xSl4u+dpwQcjoZ78c/uEdAgMBAAGjczBxMBEGCWCGSAGG+EIBAQQEAwIABzAfBgNVHSMEGDAWgBRKs3hl7sLhVVQnWUL2st3aehC2yTAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIB/jAdBgNVHQ4EFgQUSrN4Ze7C4VVUJ1lC9rLd2noQtskwDQYJKoZIhvcNAQEFBQADgYEAYi/dPp3jPPzm4qxJZCzo8JlTcpi+eTDOeguyTsCGKkspUgbPpSoyqqnzURMP4lK8YN4eQKwkHHWrHm7M/VtQ+VdM2REdPmeLFXJ2oQTVzqfPdArlDUS/mWdpCwCySNDFqTcnPrfOv0iB8TBAlFtNxZj5LbWJdWuWec9SDP3vxrY=" : null;
        // The host comes from the ims.host system property, falling back to a fixed default, and
        // the service path is appService.
        IMSSdk.init(base, System.getProperty("ims.host", "203.0.113.1:8080"), "appService", caCert);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 注册屏幕关闭广播接收器
        IntentFilter filter = new IntentFilter();
        // Screen-off broadcasts reach only receivers registered in code, which is why the receiver
        // is registered here.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        registerReceiver(screenOffReceiver, filter);
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on real devices, so here it runs only when the app's
        // own code calls it.
        super.onTerminate();

        // 反注册屏幕关闭广播接收器
        unregisterReceiver(screenOffReceiver);

        // 退出APP
        System.exit(0);
    }

    private final class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(strAction)) {
                // 终止应用
                onTerminate();
            }
        }
    }
}
