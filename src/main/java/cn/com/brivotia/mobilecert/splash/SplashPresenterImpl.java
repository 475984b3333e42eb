/*
 * Runs the splash logic as a process-wide singleton. initSdk fills shared AppPrefs values, starts
 * the SDK and reports the outcome to the view. The view then calls continueAfterInit and, after
 * any unlock, navigateNext. navigateNext picks registration, main or login from the stored
 * "isRegisted" flag and from AppPrefs.passwordVerified, which the change-password presenter sets.
 * release clears every field and the static instance, so the next getInstance builds a fresh
 * presenter; calls made later on the released object find null fields.
 */
package cn.com.brivotia.mobilecert.splash;

import android.content.Context;
import android.content.Intent;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.AppPrefs;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.main.MainActivity;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.RequestSender;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;
import cn.com.brivotia.mobilecert.model.data.VolleyRequester;
import cn.com.brivotia.mobilecert.user.login.LoginActivity;
import cn.com.brivotia.mobilecert.user.registe.RegisteActivity;

public class SplashPresenterImpl implements SplashPresenter {

    /**
     * Shared by every getInstance call until release sets it back to null.
     */
    private static SplashPresenterImpl instance;

    private Context context;
    private SplashView view;
    private InfosecCert cert;
    private PreferenceStore settings;
    private RequestSender httpClient;

    private SplashPresenterImpl(Context context, SplashView view) {
        this.context = context;
        this.view = view;
        this.cert = new InfosecCert();
        this.settings = SharedPrefStore.getInstance(context);
        this.httpClient = VolleyRequester.getInstance(context);
    }

    public static SplashPresenterImpl getInstance(Context context, SplashView view) {
        // While an instance exists, the context and view passed to later calls are ignored.
        if (instance == null) {
            instance = new SplashPresenterImpl(context, view);
        }
        return instance;
    }

    @Override
    public void initSdk() {
        AppPrefs.preferences = AppUtils.getPrefs(context.getApplicationContext());

        int[] screenSize = AppUtils.getScreenSize(context);
        AppPrefs.screenWidth = screenSize[0];
        AppPrefs.screenHeight = screenSize[1];

        String protocol = "https";
        // With protocol fixed at "https" the comparison is false, so rootCert is null here and the
        // embedded certificate text is not passed to the SDK.
        String rootCert = "http".equals(protocol) ? "MIICMjCCAZugAwIBAgIERjIAATANBgkqhkiG9w0BAQUFADAjMRAwDgYDVQQKEwdpbmZvc2VjMQ8wDQYDVQQDEwZyb290Y2EwHhcNMTUxMTEwMDkzMTI3WhcNMjUxMTEwMDkzMTI3WjAjMRAwDgYDVQQKEwdpbmZvc2VjMQ8wDQYDVQQDEwZyb290Y2EwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMW2RX6rD+LwXM54zUldifcuWUMqdP6uQ1cQSbTGgcC5SLU6dGk+F3cWtJw00ypiB/XRPsLynxMCXU23TecorxHIXUL4XsrIhktFuAcaTG+4x5CJH48/bzTeIBmjcDy+k/RS+flkRsUq0v7CiD+NGG7xSl4u+dpwQcjoZ78c/uEdAgMBAAGjczBxMBEGCWCGSAGG+EIBAQQEAwIABzAfBgNVHSMEGDAWgBRKs3hl7sLhVVQnWUL2st3aehC2yTAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIB/jAdBgNVHQ4EFgQUSrN4Ze7C4VVUJ1lC9rLd2noQtskwDQYJKoZIhvcNAQEFBQADgYEAYi/dPp3jPPzm4qxJZCzo8JlTcpi+eTDOeguyTsCGKkspUgbPpSoyqqnzURMP4lK8YN4eQKwkHHWrHm7M/VtQ+VdM2REdPmeLFXJ2oQTVzqfPdArlDUS/mWdpCwCySNDFqTcnPrfOv0iB8TBAlFtNxZj5LbWJdWuWec9SDP3vxrY=" : null;

        // The host comes from the "ims.host" system property when that is set, otherwise from the
        // built-in default.
        boolean isInit = IMSSdk.init(context.getApplicationContext(), System.getProperty("ims.host", "203.0.113.10:8080"), "appService", rootCert);

        // The report is synchronous, so the view's follow-up calls (continueAfterInit, checkUnlock
        // and possibly navigateNext) run inside this call.
        view.onInitResult(isInit);
    }

    @Override
    public void continueAfterInit() {
        view.checkUnlock();
    }

    @Override
    public void release() {
        context = null;
        view = null;
        cert = null;
        instance = null;
        httpClient = null;
        settings = null;
    }

    @Override
    public void navigateNext() {
        Intent next = new Intent();
        // Not registered goes to registration. Registered with passwordVerified set (after a
        // successful old-password check on the change screen) goes to main. Otherwise it goes to
        // login.
        if (!(boolean) settings.get("isRegisted", false)) {
            next.setClass(context, RegisteActivity.class);
        } else {
            if (AppPrefs.passwordVerified) {
                next.setClass(context, MainActivity.class);
            } else {
                next.setClass(context, LoginActivity.class);
            }
        }
        // Passing true makes the splash finish once the next screen starts.
        view.startNextScreen(next, true);
    }

    @Override
    public boolean hasLocalCert() {
        boolean certExists = cert.checkCertExist("cert1");
        int pinCheck = cert.checkPIN("cert1", null);
        // Both must hold: the certificate exists and checkPIN returns exactly 0 tries left for "cert1".
        return certExists && pinCheck == 0;
    }

}
