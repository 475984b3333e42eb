/*
 * Callbacks the change-password presenter uses to report verification and save results.
 */
package cn.com.brivotia.mobilecert.user.changepwd;

public interface ChangePwdView {
    void onPasswordUpdated(String pwd);

    void onNewPasswordRequested();

    void onPasswordWrong();
}
