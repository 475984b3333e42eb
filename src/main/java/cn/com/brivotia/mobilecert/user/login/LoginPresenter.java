/*
 * Operations the login screen calls on its presenter: a certificate check at start, pattern
 * verification, and storing a new password with an unlock code, plus release to drop its
 * references.
 */
package cn.com.brivotia.mobilecert.user.login;

import cn.com.brivotia.mobilecert.mvp.Releasable;

/**
 * Presenter Level Interface for Handling the Login Activity Logic
 */
public interface LoginPresenter extends Releasable {
    public void checkCertificate();

    public void verifyPassword(String pattern);

    public void setPassword(String pwd, String unlockCode);

    @Override
    public void release();
}
