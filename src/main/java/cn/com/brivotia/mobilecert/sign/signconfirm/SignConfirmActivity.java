/*
 * Shows the text to be signed, signs it with the device certificate through SignConfirmModel when
 * the user confirms, and delivers the signature to whoever asked. In onCreate, readIntentExtras
 * uses the intent action to decide who the caller is. The app action and browser links first open
 * LoginActivity, and the password comes back through onActivityResult. The confirm button picks a
 * signing method from signMode and passes the output to returnSignResult, which returns it or
 * uploads it. onDestroy releases the shared model.
 */
package cn.com.brivotia.mobilecert.sign.signconfirm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.common.ErrorCodes;
import cn.com.brivotia.mobilecert.custom.ResponseHandler;
import cn.com.brivotia.mobilecert.user.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignConfirmActivity extends BaseActivity implements SignConfirmView {

	private SignConfirmModel model;

	private String signData;
	/**
	 * 0 calls signDetached, 1 calls signHashed and 2 calls signPlain. Any other value leaves the
	 * signature null, so confirm shows the failure toast.
	 */
	private int signMode = 2; // default is attached.

	/**
	 * Comes from the LoginActivity result or straight from the extras, and is passed to the model
	 * unchanged.
	 */
	private String passWord;
	private TextView messageView;

	/**
	 * readIntentExtras sets at most one of these flags. They choose which return path
	 * returnSignResult takes.
	 */
	private boolean fromApp;
	private boolean fromBrowser;
	/**
	 * Filled only for browser launches, from the link's query, and sent along with the upload.
	 */
	private String business;
	private String random;

	/**
	 * Confirm signs signData and returns the result. Cancel only finishes, so the caller sees the
	 * default canceled result.
	 */
	private final class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.confirm:
				if (signData != null) {
					String signedData = null;
					switch (signMode) {
					case 2:
						signedData = model.signPlain(signData, passWord); // default
																			// is
																			// attached.
						break;
					case 0:
						signedData = model.signDetached(signData, passWord);
						break;
					case 1:
						signedData = model.signHashed(signData, passWord);
						break;
					// For example, sign_mode 5 lands here: signedData stays null, and
					// returnSignResult shows the failure toast while the screen stays open.
					default:
						break;
					}
					returnSignResult(signedData);
				}
				break;

			case R.id.cancle:
				SignConfirmActivity.this.finish();
				break;

			}
		}

	}

	/**
	 * Request 100 is the password prompt started in readIntentExtras. Cancelling it shows the
	 * failure toast, while success only stores the password for the later confirm.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (resultCode != Activity.RESULT_OK) {
				returnSignResult(null);
			} else {
				passWord = data.getStringExtra("passWord");
			}
		}
	}

	/**
	 * An empty or null signature only shows a toast and keeps the screen open. Otherwise an app
	 * launch gets signText and userName back, a browser launch uploads the signature, and any
	 * other launch gets signText alone.
	 */
	private void returnSignResult(String signedData) {

		if (TextUtils.isEmpty(signedData)) {
			Dialogs.showToastText(this, "签名失败!");
		} else {
			// result to self-app using intent.
			if (fromApp) {
				Intent data = new Intent();
				data.putExtra("signText", signedData);
				data.putExtra("userName", model.getUserName());
				setResult(Activity.RESULT_OK, data);
				finish();
				// Ends the process right after finish; the result set above is what the caller
				// receives.
				System.exit(0);
			}
			// result to browser from server.
			else if (fromBrowser) {

				// For a browser launch the outcome comes from the server, so the signature, random
				// and business go there instead of into an activity result.
				model.uploadSignedText(signedData, random, business,
						new ResponseHandler<JSONObject>() {

							@Override
							protected void onSuccess(JSONObject resp) {
								try {
									String code = resp.getString("resultcode");
									String msg = ErrorCodes.getMessage(code);
									// "000000" counts as success. Any other code is shown with the
									// message ErrorCodes gives for it.
									switch (code) {
									case "000000":
										Dialogs.showToastText(
												SignConfirmActivity.this,
												"浏览器签名成功");
										break;
									default:
										Dialogs.showToastText(
												SignConfirmActivity.this,
												"浏览器签名失败," + msg);
										break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Dialogs.showToastText(
											SignConfirmActivity.this,
											"浏览器签名失败,JSON异常");
								}
								// Success, server failure and JSON errors all end the same way:
								// finish, then exit the process.
								finish();
								System.exit(0);

							}

							// A network error only goes to standard output; then the screen closes
							// and the process ends, as on success.
							@Override
							protected void onError(Throwable error) {
								super.onError(error);
								System.out.println("浏览器签名失败," + error);
								finish();
								System.exit(0);
							}
						});

			} else {// result to caller using setResult.
				// These callers get only signText, and the process keeps running.
				Intent data = new Intent();
				data.putExtra("signText", signedData);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}

	/**
	 * read extras data from {@code getIntent().getExtras()}, determine where
	 * the sign request come from.
	 */
	private void readIntentExtras() {

		// Without the certificate nothing can be signed, so the caller gets RESULT_CANCELED with a
		// text message, and the process exits before any intent data is read.
		if (!model.isCertAvailable()) {
			Intent data = new Intent();
			data.putExtra("signText", "没有证书");
			setResult(Activity.RESULT_CANCELED, data);
			finish();
			System.exit(0);
		}
		String action = getIntent().getAction();
		if ("cn.com.brivotia.mobilecert.sign".equals(action)) {
			fromApp = true;
			signData = getIntent().getStringExtra("sign_data");
			signMode = getIntent().getIntExtra("sign_mode",
					2); // default attached.

			// The password comes back through onActivityResult with request code 100, so it is
			// known only after the user passes that screen.
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setAction("cn.com.brivotia.mobilecert.verifypasswd");
			startActivityForResult(intent, 100);
		} else if (Intent.ACTION_VIEW.equals(action)) {
			fromBrowser = true;
			Uri data = getIntent().getData();
			signData = data.getQueryParameter("plainText");
			business = data.getQueryParameter("business");
			random = data.getQueryParameter("random");
			// All three query values are required. If any is missing or empty, the flow ends here.
			if (TextUtils.isEmpty(signData) || TextUtils.isEmpty(business)
					|| TextUtils.isEmpty(random)) {
				Dialogs.showToastText(this, "浏览器签名失败,没有获取到业务数据.");
				finish();
				System.exit(0);
			}
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setAction("cn.com.brivotia.mobilecert.verifypasswd");
			startActivityForResult(intent, 100);
		} else {
			// No password screen here: the data, mode and password all come from extras, so
			// confirm can sign at once.
			signData = getIntent().getStringExtra("sign_data");
			signMode = getIntent().getIntExtra("sign_mode",
					2);
			passWord = getIntent().getStringExtra("passWord");
		}
	}

	/**
	 * Puts a custom title layout with an up arrow in the action bar. Without an action bar the
	 * call does nothing.
	 */
	@Override
	public void setTitleFromResource(int resourceId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.view_action_bar);
			((TextView) actionBar.getCustomView()
					.findViewById(R.id.action_title)).setText(getString(resourceId));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_confirm);
		setTitleFromResource(R.string.sign);

		// The model must exist before readIntentExtras, which asks it whether the certificate is
		// present.
		model = SignConfirmModelImpl.getInstance(this, this);

		messageView = (TextView) findViewById(R.id.tv_msg);
		// make sure long text scrolling.
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
		Button confirmButton = (Button) findViewById(R.id.confirm);
		Button cancleButton = (Button) findViewById(R.id.cancle);

		ConfirmClickListener clickListener = new ConfirmClickListener();
		confirmButton.setOnClickListener(clickListener);
		cancleButton.setOnClickListener(clickListener);

		// Fills signData, which the next line displays.
		readIntentExtras();
		// the user sees what is signed before confirming
		messageView.setText(signData);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the shared model so the next launch builds one bound to the new activity.
		model.release();
	}

	/**
	 * The up arrow behaves like back; other items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ok = true;

		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			ok = super.onOptionsItemSelected(item);

		}

		return ok;
	}
}
