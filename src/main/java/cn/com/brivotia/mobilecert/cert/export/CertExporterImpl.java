/*
 * Writes the encoded bytes of a certificate, looked up by id through an InfosecCert instance, to a
 * file and reports progress through an ExportCallback. One shared instance is built by the first
 * getInstance call, and it keeps that call's context and callback until release clears the static
 * reference. During an export the callback hears start, then succeeded or failed, then end.
 */
package cn.com.brivotia.mobilecert.cert.export;

import android.content.Context;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 证书导出实现
 */
public class CertExporterImpl implements CertExporter {
    private static CertExporterImpl instance;

    private Context context;

    private InfosecCert infosecCert;

    private ExportCallback callback;

    private CertExporterImpl(Context context, ExportCallback callback) {
        this.context = context;
        this.callback = callback;
        infosecCert = new InfosecCert();
    }

    /**
     * Later calls return the existing instance and ignore their arguments, so a new callback takes
     * effect only after release.
     */
    public static CertExporterImpl getInstance(Context context, ExportCallback callback) {
        if (instance == null) {
            instance = new CertExporterImpl(context, callback);
        }
        return instance;
    }

    @Override
    public void exportCert(String id, String filePath) {
        callback.onExportStart();
        X509Certificate cert = infosecCert.getCert(id);
        // The stream is closed by try-with-resources, and a failure to open, write or encode
        // reaches onExportFailed.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(cert.getEncoded());
            callback.onExportSucceeded();
        } catch (IOException | CertificateException e) {
            e.printStackTrace();
            callback.onExportFailed();
        }
        callback.onExportEnd();
    }

    @Override
    public void release() {
        context = null;
        // Clearing the static reference lets the next getInstance build a fresh exporter.
        instance = null;
        callback = null;
        infosecCert = null;
    }
}
