/*
 * Callbacks the splash presenter uses to report SDK start-up and to switch screens.
 */
package cn.com.brivotia.mobilecert.splash;

import android.content.Intent;

public interface SplashView {
    void startNextScreen(Intent next, boolean flag);
    void onInitResult(boolean isInitSucceed);
    void checkUnlock();
}
