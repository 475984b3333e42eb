/*
 * Operations the confirm screen calls: three signing variants that take plain text and a password,
 * a certificate check, a user name lookup and an upload of the signed text.
 */
package cn.com.brivotia.mobilecert.sign.signconfirm;

import android.os.Handler;

import cn.com.brivotia.mobilecert.mvp.Releasable;

interface SignConfirmModel extends Releasable {
	
	String signPlain(String plainText, String passWord);

	String getUserName();
	
	String signHashed(String plainText, String passWord);

	String signDetached(String plainText, String passWord);

	void uploadSignedText(String signedText, String random, String business, Handler.Callback callback);

	boolean isCertAvailable();
}
