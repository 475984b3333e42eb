/*
 * Presenter contract for changing the pattern: certificate check, old-pattern verification,
 * comparing two entries, saving, and release.
 */
package cn.com.brivotia.mobilecert.user.changepwd;

import cn.com.brivotia.mobilecert.mvp.Releasable;

public interface ChangePwdPresenter extends Releasable {
    void checkCertExists();

    void updatePassword(String pwd);

    boolean matchPasswords(String pwd1, String pwd2);

    void verifyPassword(String pwd);

    @Override
    void release();
}
