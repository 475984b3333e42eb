/*
 * Compares the two drawn patterns, returns the accepted one to the view, and drops references on
 * release.
 */
package cn.com.brivotia.mobilecert.user.setpwd;

import cn.com.brivotia.mobilecert.mvp.Releasable;

public interface SetPwdPresenter extends Releasable{

    void returnPassword(String returnPwd);

    boolean checkMatch(String firstPwd, String secondPwd);

    @Override
    void release();

}
