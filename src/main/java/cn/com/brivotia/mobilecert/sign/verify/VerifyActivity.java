/*
 * Screen for checking a signature in one of three modes chosen from a spinner: against plain text
 * and a chosen certificate file, against plain text alone, or on its own. Both
 * updateFieldVisibility and the verify button read the spinner position from selectedMode, so the
 * shown fields and the checked inputs stay matched. The verify button checks the needed fields and
 * calls VerifyModel, which reports back through showProgress, showError and onVerifySuccess. The
 * browse button picks a certificate file, whose path comes back through onActivityResult.
 */
package cn.com.brivotia.mobilecert.sign.verify;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.common.Dialogs;

public class VerifyActivity extends BaseActivity implements VerifyView {

	private VerifyModel model;
	private EditText plainTextEdit;
	private EditText signDataEdit;
	private EditText certPathEdit;
	private Spinner modeSpinner;
	private Button browseButton;
	/**
	 * Spinner position: 0 uses the plain text and certificate path, 1 uses the plain text only,
	 * and 2 uses the signature alone.
	 */
	private int selectedMode;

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

	/**
	 * Moves the drop-down list down by the spinner_vertical_offset dimension.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupDropDownOffset() {
		modeSpinner.setDropDownVerticalOffset(
				getResources().getDimensionPixelOffset(R.dimen.spinner_vertical_offset));
	}

	private final class ModeSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			selectedMode = position;
			updateFieldVisibility();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Hidden fields use INVISIBLE, so they keep their space and the layout does not shift between
	 * modes.
	 */
	private void updateFieldVisibility() {
		switch (selectedMode) {
		case 0:
			plainTextEdit.setVisibility(View.VISIBLE);
			certPathEdit.setVisibility(View.VISIBLE);
			browseButton.setVisibility(View.VISIBLE);
			break;
		case 1:
			plainTextEdit.setVisibility(View.VISIBLE);
			certPathEdit.setVisibility(View.INVISIBLE);
			browseButton.setVisibility(View.INVISIBLE);
			break;
		case 2:
			plainTextEdit.setVisibility(View.INVISIBLE);
			certPathEdit.setVisibility(View.INVISIBLE);
			browseButton.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);
		setTitleFromResource(R.string.verify_sign);

		model = VerifyModelImpl.getInstance(this, this);

		plainTextEdit = (EditText) findViewById(R.id.sign_plaintext);
		signDataEdit = (EditText) findViewById(R.id.sign_data);
		certPathEdit = (EditText) findViewById(R.id.sign_certpath);
		certPathEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Length is never negative, so any edit clears the error set when the path was
				// empty.
				if (s.length() >= 0)
					certPathEdit.setError(null);
			}
		});
		Button resetBtn = (Button) findViewById(R.id.btn_reset);
		Button verifyBtn = (Button) findViewById(R.id.btn_verify);
		browseButton = (Button) findViewById(R.id.browser);
		modeSpinner = (Spinner) findViewById(R.id.sign_mode_spinner);

		modeSpinner.setOnItemSelectedListener(new ModeSelectedListener());
		setupDropDownOffset();
		// Reads the starting position directly, so the fields match the spinner before the first
		// selection callback.
		selectedMode = modeSpinner.getSelectedItemPosition();
		updateFieldVisibility();

		VerifyClickListener clickListener = new VerifyClickListener();
		resetBtn.setOnClickListener(clickListener);
		verifyBtn.setOnClickListener(clickListener);
		browseButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		model.release();
	}

	@Override
	public void showError(String error) {
		// Both outcomes close the progress dialog that showProgress opened before the check
		// started.
		Dialogs.dismissProgress();
		Dialogs.showToastText(this, error);
	}

	@Override
	public void onVerifySuccess() {
		Dialogs.dismissProgress();
		Dialogs.showToastText(this, "签名验证成功!");
	}

	@Override
	public void showProgress() {
		Dialogs.showProgress(this, "正在验证签名");
	}
	
	/**
	 * Request 100 is the certificate picker. The returned content URI is turned into a file path
	 * for the path field, and a cancelled pick leaves the field as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 100:
			if (RESULT_OK == resultCode) {
				final String path = AppUtils.getFilePath(this, data.getData());
				certPathEdit.setText(path);
			}
			break;
		}
	}

	private final class VerifyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.browser:
				// Asks for a file of type application/pkix-cert; the choice returns to
				// onActivityResult.
				Intent target = new Intent(Intent.ACTION_GET_CONTENT);
				target.addCategory(Intent.CATEGORY_DEFAULT);
				target.setType("application/pkix-cert");
				startActivityForResult(target, 100);
				break;
			case R.id.btn_reset:
				// Reset clears the text but keeps the selected mode.
				plainTextEdit.setText(null);
				signDataEdit.setText(null);
				certPathEdit.setText(null);
				break;

			case R.id.btn_verify:

				// Fields are checked in the order signature, plain text, certificate path. The
				// first empty one gets an error and the check stops, so each press shows only one
				// error. For example, mode 1 with both fields filled calls verifyDetached, while
				// mode 2 ignores the plain text.
				switch (selectedMode) {
				case 0:
					String signData = signDataEdit.getText().toString();
					if (TextUtils.isEmpty(signData)) {
						signDataEdit.setError("请输入签名结果");
						break;
					}
					String plainText = plainTextEdit.getText().toString();
					if (TextUtils.isEmpty(plainText)) {
						plainTextEdit.setError("请输入原文");
						break;
					}
					String certPath = certPathEdit.getText().toString();
					if (TextUtils.isEmpty(certPath)) {
						certPathEdit.setError("请选择公钥证书");
						break;
					}
					model.verifyWithCert(signData, plainText, certPath);
					break;

				case 1:
					signData = signDataEdit.getText().toString();
					if (TextUtils.isEmpty(signData)) {
						signDataEdit.setError("请输入签名结果");
						break;
					}
					plainText = plainTextEdit.getText().toString();
					if (TextUtils.isEmpty(plainText)) {
						plainTextEdit.setError("请输入原文");
						break;
					}
					model.verifyDetached(signData, plainText);
					break;

				case 2:
					signData = signDataEdit.getText().toString();
					if (TextUtils.isEmpty(signData)) {
						signDataEdit.setError("请输入签名结果");
						break;
					}
					model.verifyAttached(signData);
					break;
				}

				break;
			}
		}
	}
}
