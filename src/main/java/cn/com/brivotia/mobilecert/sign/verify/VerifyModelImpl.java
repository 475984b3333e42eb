/*
 * Runs signature checks for the verify screen as one shared instance. Each call shows progress on
 * the view, then hands the data to the signing library with a callback handler that turns the
 * reply into success or an error message. release clears the instance and the view, after which
 * the handler drops late replies.
 */
package cn.com.brivotia.mobilecert.sign.verify;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.brivotia.mobile.android.sign.InfosecSign;

public class VerifyModelImpl implements VerifyModel {

	private static VerifyModelImpl instance;
	private Context context;
	private VerifyView view;
	private InfosecSign sign;
	private VerifyResultHandler callbackHandler;

	private VerifyModelImpl(Context context, VerifyView view) {
		this.context = context;
		this.view = view;
		sign = new InfosecSign();
		callbackHandler = new VerifyResultHandler();
	}

	/**
	 * Returns the existing instance and ignores the arguments until release sets it back to null.
	 */
	public static VerifyModelImpl getInstance(Context context, VerifyView view) {

		if (instance == null) {
			instance = new VerifyModelImpl(context, view);
		}

		return instance;
	}

	private final class VerifyResultHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			if (view == null) {
				// released: the screen is gone and takes no answer
				return true;
			}

			// The outcome code is in arg1. For other codes the text in obj is shown, and a null
			// obj shows as "null".
			switch (msg.arg1) {

			// verification succeeded
			case 1111:
				view.onVerifySuccess();
				break;

			default:
				// a server code, or the error that stopped the check
				view.showError(String.valueOf(msg.obj));
				break;

			}

			return true;
		}
	}

	@Override
	public void verifyAttached(String signedData) {
		view.showProgress();
		sign.verifyAttached(signedData, callbackHandler);
	}

	@Override
	public void verifyDetached(String signedData, String rawData) {
		view.showProgress();
		sign.verifyDetached(signedData, rawData, callbackHandler);
	}

	@Override
	public void verifyWithCert(String signedData, String rawData,
			String certPath) {
		view.showProgress();
		sign.verifyRaw(signedData, rawData, certPath, callbackHandler);
	}

	@Override
	public void release() {
		context = null;
		view = null;
		instance = null;
		sign = null;
		callbackHandler = null;
	}
}
