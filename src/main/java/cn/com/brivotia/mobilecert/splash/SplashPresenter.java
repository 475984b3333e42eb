/*
 * Splash presenter contract: start the SDK, continue after it, test for a local certificate, pick
 * the next screen, release.
 */
package cn.com.brivotia.mobilecert.splash;

import cn.com.brivotia.mobilecert.mvp.Releasable;

public interface SplashPresenter extends Releasable {
    void initSdk();
    void continueAfterInit();
    @Override
    void release();
    void navigateNext();
    boolean hasLocalCert();
}
