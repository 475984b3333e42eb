/*
 * Implements login against an InfosecCert certificate named "cert1" and a preference store,
 * reporting outcomes through LoginView. verifyPassword checks the pattern as the certificate PIN
 * and, on success, opens MainActivity with the pattern attached. setPassword changes the PIN when
 * a certificate exists, stores a "product" value derived from the new password and unlock code,
 * and then opens MainActivity. One instance lives in a static field from getInstance until
 * release.
 */
package cn.com.brivotia.mobilecert.user.login;

import android.content.Context;
import android.content.Intent;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.AppPrefs;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.main.MainActivity;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.RequestSender;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;
import cn.com.brivotia.mobilecert.model.data.VolleyRequester;

/**
 * Presenter Level Implementation for Handling the Login Activity Logic
 */
public class LoginPresenterImpl implements LoginPresenter {
    /**
     * The context and view of the first caller are kept until release nulls this field.
     */
    private static LoginPresenterImpl instance;
    private Context context;
    private InfosecCert cert;
    private RequestSender httpClient;
    private LoginView view;
    private PreferenceStore store;

    private LoginPresenterImpl(Context context, LoginView view) {
        this.context = context;
        this.view = view;
        cert = new InfosecCert();
        httpClient = VolleyRequester.getInstance(context);
        store = SharedPrefStore.getInstance(context);
    }

    public static LoginPresenterImpl getInstance(Context context, LoginView view) {
        if (instance == null) {
            instance = new LoginPresenterImpl(context, view);
        }
        return instance;
    }

    @Override
    public void checkCertificate() {
        if (!cert.checkCertExist("cert1")) {
            view.navigateToSetPassword();
        }
    }

    @Override
    public void verifyPassword(String pattern) {
        // Only 10000 counts as success; every other return is treated as a wrong pattern.
        int res = cert.checkPIN("cert1", pattern);
        switch (res) {
            case 10000:
                // Static flag that other code can read after a successful check.
                AppPrefs.passwordVerified = true;
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                intent.putExtra("passWord", pattern);
                view.openIntent(intent, true);
                break;
            default:
                Dialogs.showToastText(context, "密码错误,请重试");
                view.showWrongPattern();
        }
    }

    @Override
    public void setPassword(String pwd, String unlockCode) {
        // Without a certificate there is no old PIN to change, so the method only stores the
        // product and continues.
        if (cert.checkCertExist("cert1")) {
            // -1L is the default when nothing is stored, which leads to the error branch below.
            // The cast requires the stored value to be a Long.
            long product = (Long) store.get("product", -1L);
            if (product != -1) {
                // The old PIN is rebuilt from the stored product and the supplied unlock code. A
                // different unlock code yields a different old PIN, changePIN fails, and the early
                // return leaves the stored product unchanged.
                String oldPin = AppUtils.divideToString(product, unlockCode);
                if (!cert.changePIN("cert1", oldPin, pwd)) {
                    Dialogs.showToastText(context, "密码修改失败");
                    return;
                }
            } else {
                Dialogs.showToastText(context, "APP发生异常");
                return;
            }
        }
        // Written only after a successful PIN change or when no certificate exists, so a later
        // reset can rebuild this password from the same unlock code.
        store.put("product", AppUtils.scaledHash(pwd, unlockCode));
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("passWord", pwd);
        view.openIntent(intent, true);
    }

    @Override
    public void release() {
        this.context = null;
        this.view = null;
        this.httpClient = null;
        this.cert = null;
        this.store = null;
        // Clearing the static field lets the next getInstance build a fresh presenter.
        instance = null;
    }
}
