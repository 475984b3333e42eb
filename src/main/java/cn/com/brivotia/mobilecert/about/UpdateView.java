/*
 * Screen callbacks UpdateManager uses to report check progress, results and a verified package to
 * install.
 */
package cn.com.brivotia.mobilecert.about;

import android.net.Uri;

/**
 * 检查更新结果显示接口
 */
public interface UpdateView {
    void showUpdateDialog(String message);

    void installApk(Uri file);

    void showToast(String message);

    void showChecking();

    void showCheckDone();

    void showLatestVersion();
}
