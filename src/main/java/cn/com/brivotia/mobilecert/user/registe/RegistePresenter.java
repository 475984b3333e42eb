/*
 * Operations of the registration presenter: look up a user by name, and finish setup once a
 * password and an unlock code are known, plus release.
 */
package cn.com.brivotia.mobilecert.user.registe;

import cn.com.brivotia.mobilecert.mvp.Releasable;

/**
 * Presenter Level Interface for Handling the Registe Activity Logic
 */
public interface RegistePresenter extends Releasable {
    public void register(String encryptedUsername, String info);

    public void completeSetup(String password, String unlockCode);
}
