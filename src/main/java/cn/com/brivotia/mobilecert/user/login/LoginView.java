/*
 * Callbacks the login presenter uses to drive the screen: open the next intent and possibly close,
 * start password setup, and mark the drawn pattern as wrong.
 */
package cn.com.brivotia.mobilecert.user.login;

import android.content.Intent;

/**
 * Interface for Displaying the Login Activity View
 */
public interface LoginView {
    public void openIntent(Intent intent, boolean close);

    public void navigateToSetPassword();

    public void showWrongPattern();
}
