/*
 * Receives the confirmed pattern string from the presenter once both draws match.
 */
package cn.com.brivotia.mobilecert.user.setpwd;

public interface SetPwdCallback {

    void onPasswordSet(String returnPwd);
}
