package cn.com.brivotia.mobilecert.cert.export;

import cn.com.brivotia.mobilecert.mvp.Releasable;

/**
 * 证书导出
 */
public interface CertExporter extends Releasable {

    /**
     * 导出证书
     *
     * @param id       证书id
     * @param filePath 导出路径，包含绝对路径和文件名称，如： /sdcard/mycert.cer
     */
    void exportCert(String id, String filePath);
}
