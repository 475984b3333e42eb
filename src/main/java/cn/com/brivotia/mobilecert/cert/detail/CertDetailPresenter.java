/*
 * Presenter for the certificate detail screen: field loading, status query, release.
 */
package cn.com.brivotia.mobilecert.cert.detail;

import cn.com.brivotia.mobilecert.mvp.Releasable;

import java.util.HashMap;
import java.util.List;

public interface CertDetailPresenter extends Releasable {
    List<HashMap<String, String>> loadDetails(String alias);
    void queryStatus();
}
