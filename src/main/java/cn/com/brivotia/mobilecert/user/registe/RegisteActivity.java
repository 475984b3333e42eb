/*
 * Runs the registration screen, where the user enters a user name that the presenter looks up, and
 * which then chains SetPwdActivity and SetUnLockCodeActivity to set a pattern password and an
 * unlock code. Result 2 returns the password, result 3 the unlock code, and result 1 a scanned
 * text that fills and submits the user name. The password field holds the pattern between results
 * 2 and 3, and completeSetup then receives both.
 */
package cn.com.brivotia.mobilecert.user.registe;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.custom.ui.CustomEditText;
import cn.com.brivotia.mobilecert.user.setpwd.SetPwdActivity;
import cn.com.brivotia.mobilecert.user.unlockcode.SetUnLockCodeActivity;

/**
 * Top Level View for Displaying the Registe Activity View
 */
public class RegisteActivity extends BaseActivity implements RegisteView {
    private RegistePresenter presenter;
    private String password;
    private CustomEditText usernameInput;

    private void submitUsername() {
        // The text is trimmed, so a name made only of spaces is rejected as empty.
        String encryptedUsername = usernameInput.getText().toString().trim();
        if (TextUtils.isEmpty(encryptedUsername)) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            usernameInput.setFocusable(true);
            usernameInput.requestFocus();
        } else {
            // The second argument is always a single space.
            presenter.register(encryptedUsername, " ");
        }
    }

    private void launchSetUnLockCode() {
        Intent intent = new Intent(this, SetUnLockCodeActivity.class);
        // Uses request code 3 here, because code 1 is taken by the scan result in this activity.
        startActivityForResult(intent, 3);
    }

    @Override
    public void openIntent(Intent intent, boolean finish) {
        startActivity(intent);
        if (finish) finish();
    }

    @Override
    public void showMessage(String message) {
        Dialogs.showToastText(this, message);
    }

    @Override
    public void navigateToSetPassword() {
        Intent intent = new Intent(this, SetPwdActivity.class);
        intent.putExtra("requestCode", 2);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Kept until result 3 supplies the unlock code.
            password = data.getStringExtra("passWord");
            launchSetUnLockCode();
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            String unLockCode = data.getStringExtra("unLockCode");
            if (password != null)
                presenter.completeSetup(password, unLockCode);
            else Dialogs.showToastText(this, "手势密码丢失，需要重新设置手势密码");
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // The scan text is split on commas and must have at least two fields, but only the
            // first is used. For example, "alice,42" fills "alice" and submits at once.
            String scanResult = data.getStringExtra("SCAN_RESULT");
            String[] usrInfo = scanResult.split(",");
            if (usrInfo.length >= 2) {
                usernameInput.setText(usrInfo[0]);
                submitUsername();
            } else {
                Dialogs.showToastText(this, "错误的二维码数据.");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always asks to confirm exit and never leaves directly.
        Dialogs.confirmExit(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registe);
        presenter = RegistePresenterImpl.getInstance(this, this);
        setTitleFromResource(R.string.registeUser);
        usernameInput = (CustomEditText) findViewById(R.id.et_user_name);
        Button btnLogin = (Button) findViewById(R.id.tv_login);
        TextView devId = (TextView) findViewById(R.id.tv_device_id);
        devId.getPaint().setAntiAlias(true);
        // Shows the device IMEI obtained from DeviceInfo.
        devId.setText("设备识别编码:" + DeviceInfo.getImei(this));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUsername();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulls the presenter's view, so a lookup answer that arrives later is dropped.
        presenter.release();
    }
}
