/*
 * Progress events reported around a single certificate export.
 */
package cn.com.brivotia.mobilecert.cert.export;

/**
 * 证书导出状态回调
 */
public interface ExportCallback {

    void onExportStart();

    void onExportEnd();

    void onExportFailed();

    void onExportSucceeded();
}
