/*
 * Outcome of an unlock attempt: either an error message or the accepted code.
 */
package cn.com.brivotia.mobilecert.user.unlock;

public interface UnLockCallback {

    void showError(String err);

    void onUnlockSuccess(String unLockCode);

}
