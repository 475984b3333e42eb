/*
 * Callbacks the presenter uses to report back: success and error text, paired progress show and
 * dismiss calls, the update and account dialogs, status errors, and installing a downloaded
 * package.
 */
package cn.com.brivotia.mobilecert.main;

import android.net.Uri;

interface MainView {
    void installApk(Uri installer);
    void showDownloadError(String info);
    void showDownloadSuccess(String info);
    void showLoginSuccess(String info);
    void showLoginError(String info);
    void showUpdateSuccess(String info);
    void showUpdateError(String info);
    void showStatusError(String info);
    void showUpdateDialog(String newVersion);
    void showDownloadingProgress();
    void dismissDownloadingProgress();
    void showUpdatingProgress();
    void dismissUpdatingProgress();
    void showRevokedDialog();
    void showFrozenDialog();
}
