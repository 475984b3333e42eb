/*
 * Implements the confirm-screen model as a single shared instance. It signs with a fixed
 * certificate alias, reads the user name from preferences and posts signatures over HTTP.
 * getInstance builds the instance on first use and release drops it, so the next getInstance call
 * creates one bound to the new context and view.
 */
package cn.com.brivotia.mobilecert.sign.signconfirm;

import android.content.Context;
import android.os.Handler;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.RequestSender;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;
import cn.com.brivotia.mobilecert.model.data.VolleyRequester;

import java.util.HashMap;
import java.util.Map;

class SignConfirmModelImpl implements SignConfirmModel {

	private static SignConfirmModelImpl instance;
	private Context context;
	private SignConfirmView view;
	private InfosecSign signer;
	private InfosecCert cert;
	private PreferenceStore prefStore;
	private RequestSender httpClient;

	/**
	 * Later calls return the existing instance and ignore their arguments until release clears it.
	 */
	public static SignConfirmModelImpl getInstance(Context context,
			SignConfirmView view) {

		if (instance == null) {
			instance = new SignConfirmModelImpl(context, view);
		}

		return instance;
	}

	private SignConfirmModelImpl(Context context, SignConfirmView view) {
		this.context = context;
		signer = new InfosecSign();
		cert = new InfosecCert();
		prefStore = SharedPrefStore.getInstance(context);
		httpClient = VolleyRequester.getInstance(context);
		this.view = view;
	}

	@Override
	public void release() {

		context = null;
		instance = null;
		signer = null;
		cert = null;
		httpClient = null;
		prefStore = null;
		view = null;
	}

	@Override
	public String getUserName() {
		// Gives an empty string when the preference is missing.
		return (String) prefStore.get("userName", "");
	}

	/**
	 * The text becomes bytes in the platform default charset before signing, and the other two
	 * signing methods do the same.
	 */
	@Override
	public String signPlain(String plainText, String passWord) {
		// the certificate alias is fixed to cert1.
		return signer.signDefault(plainText.getBytes(), "cert1",
				passWord);
	}

	@Override
	public void uploadSignedText(String signedText, String random,String business, Handler.Callback callback) {
		// Form parameters for the server: tsaText and needCert are constants, and the rest come
		// from the caller.
		Map<String, String> params = new HashMap<>();
		params.put("signedText", signedText);
		params.put("tsaText", "EMP");
		params.put("needCert", "1");
		params.put("random", random);
		params.put("business", business);

		// The host is read from the ims.host system property, with a fallback built into the call.
		// The server response goes to the given callback.
		httpClient.post("http://" + System.getProperty("ims.host", "203.0.113.10:8080") + "/appService/business/demoAttachedVerify.action", params, callback);
	}

	@Override
	public String signHashed(String plainText, String passWord) {
		return	signer.signWithMode1(plainText.getBytes(), "cert1",
						passWord);
	}

	@Override
	public boolean isCertAvailable() {
		return cert.checkCertExist("cert1");
	}

	@Override
	public String signDetached(String plainText, String passWord) {
		return	signer.signWithMode2(plainText.getBytes(), "cert1",
						passWord);
	}

}
