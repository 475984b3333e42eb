/*
 * Verifies and changes the PIN of certificate "cert1" for the change-password screen, and lives as
 * a singleton until release. verifyPassword must succeed first: it stores the old pattern in
 * currentPassword. updatePassword needs that value both to change the PIN and to derive the stored
 * "product" value. A successful check also sets AppPrefs.passwordVerified, which lets the splash
 * go straight to the main screen.
 */
package cn.com.brivotia.mobilecert.user.changepwd;

import android.content.Context;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.AppPrefs;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;

public class ChangePwdPresenterImpl implements ChangePwdPresenter {

    private static ChangePwdPresenterImpl instance;

    private Context context;
    private ChangePwdView view;
    /**
     * Set only by a successful verifyPassword or updatePassword, and not cleared by release.
     */
    private String currentPassword;
    private InfosecCert cert;
    private PreferenceStore settings;

    private ChangePwdPresenterImpl(Context context, ChangePwdView view) {
        this.context = context;
        this.view = view;
        this.cert = new InfosecCert();
        this.settings = SharedPrefStore.getInstance(context);
    }

    public static ChangePwdPresenterImpl getInstance(Context context, ChangePwdView view) {
        if (instance == null) {
            instance = new ChangePwdPresenterImpl(context, view);
        }
        return instance;
    }

    @Override
    public void checkCertExists() {
        if (!cert.checkCertExist("cert1")) {
            System.out.println("没有证书");
        }
    }

    @Override
    public void updatePassword(String pwd) {
        // Each stage stops at the first failure with a toast. On any failure the certificate's
        // password, currentPassword and "product" stay unchanged.

        long product = (long) settings.get("product", -1L);

        // -1 is the default that comes back when "product" has never been stored.
        if (product == -1) {
            Dialogs.showToastText(context,"解锁码更新失败!");
            return;
        }

        String old = AppUtils.formatScaled(product, currentPassword);
        if (old == null) {
            Dialogs.showToastText(context,"解锁码更新失败!");
            return;
        }

        if (!cert.changePIN("cert1", currentPassword, pwd)) {
            Dialogs.showToastText(context,"新密码导入失败!");
            return;
        }

        // The new stored value is derived from the new pattern and from the value recovered from
        // the old one.
        settings.put("product", AppUtils.scaledHash(pwd, old));
        currentPassword = pwd;

        view.onPasswordUpdated(pwd);
    }

    @Override
    public boolean matchPasswords(String pwd1, String pwd2) {
        // Exact, case-sensitive string equality.
        return pwd1.equals(pwd2);
    }

    @Override
    public void verifyPassword(String pwd) {

        // Only a return of exactly 10000 counts as correct; every other value is treated as a
        // wrong pattern.
        if (cert.checkPIN("cert1", pwd) != 10000) {
            Dialogs.showToastText(context, "密码错误,请重试");
            view.onPasswordWrong();
            return;
        }

        AppPrefs.passwordVerified = true;
        currentPassword = pwd;
        view.onNewPasswordRequested();
    }

    @Override
    public void release() {
        // currentPassword is left as is, but because instance is nulled, the next getInstance
        // starts without it.
        view = null;
        cert = null;
        context = null;
        instance = null;
        settings = null;
    }

}
