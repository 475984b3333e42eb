/*
 * Verification calls for the three modes the verify screen offers; results arrive later through
 * VerifyView.
 */
package cn.com.brivotia.mobilecert.sign.verify;

import cn.com.brivotia.mobilecert.mvp.Releasable;

public interface VerifyModel extends Releasable {

	void verifyWithCert(String signData, String plainText, String certPath);

	void verifyDetached(String signData, String plainText);

	void verifyAttached(String signData);
}
