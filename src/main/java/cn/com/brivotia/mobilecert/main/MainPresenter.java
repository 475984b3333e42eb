/*
 * Operations the home screen asks of its presenter: certificate apply, update, existence and
 * status checks, QR login, update checks, installer download, and release.
 */
package cn.com.brivotia.mobilecert.main;

import android.content.Context;

import cn.com.brivotia.mobilecert.mvp.Releasable;

interface MainPresenter extends Releasable {
    void downloadInstaller(Context context);
    void applyForCert(String alias, String passwd);
    void setAutoUpdate(boolean autoUpdate);
    boolean hasCert();
    void checkUpdate();
    void updateCert(String alias, String passwd);
    void loginByQrCode(String qrCode, String passwd);
    void checkCertStatus();
}
