/*
 * Runs the login screen, which verifies a drawn lock pattern through a presenter and chains the
 * sub-screens that set a pattern password and an unlock code. On creation the presenter checks for
 * the "cert1" certificate and, if it is absent, sends the user to set a password. A detected
 * pattern goes to the presenter as a string for verification. Results arrive by request code: 9
 * from the forgot link yields an unlock code and then a password, 2 yields a password, and 1
 * yields an unlock code. The password and unlockCode fields carry values between these callbacks
 * until setPassword can receive both.
 */
package cn.com.brivotia.mobilecert.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.custom.ui.LockPatternView;
import cn.com.brivotia.mobilecert.user.setpwd.SetPwdActivity;
import cn.com.brivotia.mobilecert.user.unlock.UnLockActivity;
import cn.com.brivotia.mobilecert.user.unlockcode.SetUnLockCodeActivity;

import java.util.List;

/**
 * Top Level View for Displaying the Login Activity View
 */
public class LoginActivity extends BaseActivity implements LoginView {
    /**
     * Created in onCreate and released in onDestroy; every pattern check and password store goes
     * through it.
     */
    private LoginPresenter presenter;
    /**
     * Holds the pattern from result 2 during first-time setup, when no unlock code is known yet,
     * so result 1 can pair it with the new code.
     */
    private String password;
    /**
     * Set only by result 9 (forgot flow); once non-null, the next password result is sent straight
     * to setPassword instead of asking for a new unlock code.
     */
    private String unlockCode;
    private LockPatternView lockPattern;

    private void launchSetUnLockCode() {
        Intent intent = new Intent(this, SetUnLockCodeActivity.class);
        // Request code 1 is handled in onActivityResult, where the returned "unLockCode" is paired
        // with the held password.
        startActivityForResult(intent, 1);
    }

    @Override
    public void openIntent(Intent intent, boolean finish) {
        // Started only to verify the password: hand the result back to the caller
        if ("cn.com.brivotia.mobilecert.verifypasswd".equals(getIntent().getAction())) {
            // The returned intent is the one built by the presenter, so the caller receives its
            // "passWord" extra and MainActivity is not started; the finish flag is ignored on this
            // path because the screen always closes.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            startActivity(intent);
            if (finish) finish();
        }
    }

    @Override
    public void navigateToSetPassword() {
        Intent intent = new Intent(this, SetPwdActivity.class);
        // The request code is also passed as an extra, besides being used as the result request
        // code.
        intent.putExtra("requestCode", 2);
        startActivityForResult(intent, 2);
    }

    @Override
    public void showWrongPattern() {
        lockPattern.setDisplayMode(LockPatternView.DisplayMode.Wrong);
    }

    public void launchUnLock() {
        Intent intent = new Intent(this, UnLockActivity.class);
        startActivityForResult(intent, 9);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no unlock code known (first setup), keep the password and ask for an unlock code
        // next. In the forgot flow the code from result 9 is already held, so both go to the
        // presenter at once.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (unlockCode == null) {
                password = data.getStringExtra("passWord");
                launchSetUnLockCode();
            } else {
                presenter.setPassword(data.getStringExtra("passWord"), unlockCode);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            String unLockCode = data.getStringExtra("unLockCode");
            // A null password here means an unlock code arrived without an earlier password
            // result, so the user is told to set the pattern again.
            if (password != null)
                presenter.setPassword(password, unLockCode);
            else Dialogs.showToastText(this, "手势密码丢失，需要重新设置手势密码");
        } else if (requestCode == 9 && resultCode == RESULT_OK) {
            // Forgot flow: keep the entered unlock code, then ask for a new password; the next
            // result 2 takes the else branch above.
            unlockCode = data.getStringExtra("unLockCode");
            navigateToSetPassword();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves normally only when the screen was opened for password verification and
        // without a "MaskCode" extra; every other case asks the user to confirm exit.
        if ("cn.com.brivotia.mobilecert.verifypasswd".equals(getIntent().getAction())
                && !getIntent().hasExtra("MaskCode"))
            super.onBackPressed();
        else Dialogs.confirmExit(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        // getInstance returns an existing instance unchanged, so this context and view are used
        // only if the previous screen released it.
        presenter = LoginPresenterImpl.getInstance(this, this);
        // May start SetPwdActivity at once when no certificate exists; the rest of setup still
        // runs, because the launch is asynchronous.
        presenter.checkCertificate();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        lockPattern = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPattern.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                // The presenter checks this string as the certificate PIN.
                presenter.verifyPassword(LockPatternView.patternToString(pattern));
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternStart() {

            }
        });

        TextView tvFogetPwd = (TextView) findViewById(R.id.tv_foget_pwd);
        tvFogetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchUnLock();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared presenter so the next login screen builds one bound to itself.
        presenter.release();
    }
}
