package cn.com.brivotia.mobilecert.cert.detail;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 证书详情页面需要实现的接口方法
 */

public interface DetailView {

    /**
     * 展示证书详情列表
     * @param datas 证书展示列表
     */
    void showCertDetails(ArrayList<HashMap<String, String>> datas);

    /**
     * 记录同步错误日志
     * @param errorMessage 错误码
     */
    void logSyncError(String errorMessage);

    /**
     * 显示提示窗
     * @param message 消息
     */
    void showMessage(String message);

    /**
     * 已作废
     */
    void showRevokedDialog();

    /**
     * 已冻结
     */
    void showFrozenDialog();
}
