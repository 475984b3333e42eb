/*
 * Callbacks the registration presenter uses: open an intent and optionally close the screen, show
 * a toast message, and start password setup.
 */
package cn.com.brivotia.mobilecert.user.registe;

import android.content.Intent;

/**
 * Interface for Displaying the Registe Activity View
 */
public interface RegisteView {
    public void openIntent(Intent intent, boolean finish);

    public void showMessage(String message);

    public void navigateToSetPassword();
}
