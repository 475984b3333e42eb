/*
 * Lets the user type text, pick one of three signing modes from a spinner and sign the text with
 * certificate id "cert1", showing the returned string in the result field. The spinner position is
 * the mode: it is kept in signMode and also handed to the presenter, which persists it so the
 * screen reopens on the last mode. The password is read from the "passWord" intent extra on every
 * sign. The presenter is obtained in onCreate before any listener is attached and released in
 * onDestroy.
 */
package cn.com.brivotia.mobilecert.sign.digsign;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;

public class DigSignActivity extends BaseActivity implements DigSignView {
    private DigSignPresenter signPresenter;

    private EditText dataInput;
    private EditText resultOutput;
    private Spinner modeSpinner;

    /**
     * Spinner position of the current mode: 0 calls signData, 1 calls signDetached and 2 calls
     * signAttached; any other value signs nothing.
     */
    private int signMode;

    private final class SignModeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view,
                                   final int position, final long id) {
            // Kept locally so a click needs no presenter read, and stored through the presenter so
            // the choice survives the next launch.
            signMode = position;
            signPresenter.setSignMode(position);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }

    }

    private final class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            String signature = null;
            switch (v.getId()) {
                case R.id.btn_reset:
                    dataInput.setText(null);
                    resultOutput.setText(null);
                    break;
                case R.id.btn_verify:
                    final String plainText = dataInput.getText().toString();
                    // Empty input marks the field with an error and signs nothing; the previous
                    // result stays shown.
                    if (TextUtils.isEmpty(plainText)) {
                        dataInput.setError("请输入原文");
                        break;
                    }
                    // Every branch reads the password extra afresh and passes the fixed
                    // certificate id "cert1"; the presenter's return value is what the result
                    // field shows.
                    switch (signMode) {
                        case 0:
                            //进行原文签名
                            signature = signPresenter.signData(getIntent().getStringExtra("passWord"), plainText,"cert1");
                            break;
                        case 1:
                            //进行分离式摘要签名
                            signature = signPresenter.signDetached(getIntent().getStringExtra("passWord"), plainText,"cert1");
                            break;
                        case 2:
                            //进行附带摘要签名
                            signature = signPresenter.signAttached(getIntent().getStringExtra("passWord"), plainText,"cert1");
                            break;
                    }
                    // With an unrecognized signMode, signature is still null and the result field
                    // is emptied.
                    resultOutput.setText(signature);
                    break;
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupSpinnerOffset() {
        // Moves the drop-down by the spinner_vertical_offset dimension, converted to whole pixels.
        modeSpinner.setDropDownVerticalOffset(
                getResources().getDimensionPixelOffset(R.dimen.spinner_vertical_offset));
    }

    @Override
    public void setTitleFromResource(final int resId) {
        // Swaps the standard title for the view_action_bar layout and writes the resource string
        // into its action_title view; without an action bar nothing changes.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.view_action_bar);

            TextView title = (TextView) actionBar.getCustomView()
                    .findViewById(R.id.action_title);
            title.setText(getString(resId));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dig_sign);

        setTitleFromResource(R.string.dig_sign);

        // getInstance keeps one static presenter until release, so a second call before onDestroy
        // returns the same object.
        signPresenter = DigSignPresenterImpl.getInstance(this, this);

        dataInput = (EditText) findViewById(R.id.sign_data);
        resultOutput = (EditText) findViewById(R.id.sign_result);
        Button resetButton = (Button) findViewById(R.id.btn_reset);
        Button verifyButton = (Button) findViewById(R.id.btn_verify);
        ButtonClickListener clickListener = new ButtonClickListener();
        resetButton.setOnClickListener(clickListener);
        verifyButton.setOnClickListener(clickListener);

        modeSpinner = (Spinner) findViewById(R.id.sign_mode_spinner);
        modeSpinner.setOnItemSelectedListener(new SignModeSelectedListener());
        setupSpinnerOffset();

        // 默认为原文签名
        signMode = signPresenter.getSignMode();
        // signMode is set directly first, so a click before the spinner's selection callback
        // already uses the persisted mode.
        modeSpinner.setSelection(signMode, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the presenter's references and the shared instance, so the next opening of this
        // screen builds a fresh presenter.
        signPresenter.release();
    }

}
