/*
 * Process-wide singleton that compares two pattern strings with equals and forwards an accepted
 * one to its stored callback. release nulls both the callback and the static instance, so the next
 * getInstance creates a new object with the callback it is given.
 */
package cn.com.brivotia.mobilecert.user.setpwd;

import android.content.Context;

public class SetPwdPresenterImpl implements SetPwdPresenter {

    private SetPwdCallback callback;

    private static SetPwdPresenterImpl instance;

    private SetPwdPresenterImpl(Context context, SetPwdCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the held instance when one exists, ignoring both arguments. The context is accepted
     * but never stored.
     */
    public static SetPwdPresenterImpl getInstance(Context context, SetPwdCallback callback){
        if (instance==null) {
            instance = new SetPwdPresenterImpl(context, callback);
        }
        return instance;
    }

    @Override
    public void returnPassword(String returnPwd) {
        callback.onPasswordSet(returnPwd);
    }

    @Override
    public boolean checkMatch(String firstPwd, String secondPwd) {
        // Exact, case-sensitive comparison; firstPwd must not be null.
        return firstPwd.equals(secondPwd);
    }

    @Override
    public void release() {
        callback = null;
        instance = null;
    }
}
