/*
 * Changes the unlock pattern in steps held in the step field. Step 0 verifies the old pattern
 * through the presenter, 1 records a new one, 3 asks for it again, and 4 hands it to the presenter
 * to save. updateStep turns the current step into the hint text, the repaint button's visibility
 * and the pattern view's state. The presenter answers through onPasswordWrong,
 * onNewPasswordRequested and onPasswordUpdated. onResume restarts at step 0 each time, and the
 * singleton presenter is released in onDestroy.
 */
package cn.com.brivotia.mobilecert.user.changepwd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.custom.ui.LockPatternView;

import java.util.ArrayList;
import java.util.List;

public class ChangePwdActivity extends BaseActivity implements ChangePwdView {

    /**
     * updateStep handles the values 0, 1, 3 and 4; any other value leaves the views as they were.
     */
    private int step;
    /**
     * The first entry of the new pattern, kept from step 1 until it is compared at step 3 and
     * saved at step 4; it is cleared whenever step 1 is shown.
     */
    private List<LockPatternView.Cell> firstPattern;

    private TextView repaintButton;
    private TextView hintView;
    private LockPatternView patternView;
    private ChangePwdPresenter presenter;

    private final class RepaintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_repaint:
                    // Repaint drops the first new pattern and asks for one from scratch, without
                    // repeating the old-pattern check.
                    step = 1;
                    updateStep();
                    break;
            }
        }
    }

    private final class PatternListener implements LockPatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
            // nothing
        }

        @Override
        public void onPatternCleared() {
            // nothing
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            // nothing
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // Patterns of fewer than four cells are refused at every step, and the step does not
            // change.
            if (pattern.size() < 4) {
                Dialogs.showToast(ChangePwdActivity.this, R.string.password_too_short);
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            } else {
                switch (step) {
                    case 0:
                        // The step stays 0 until the presenter answers: onNewPasswordRequested
                        // moves to step 1, while onPasswordWrong only marks the pattern.
                        presenter.verifyPassword(LockPatternView.patternToString(pattern));
                        break;
                    case 1:
                        // Keeps its own copy of the cells instead of holding on to the listener's
                        // argument.
                        firstPattern = new ArrayList<>(pattern);
                        step = 3;
                        updateStep();
                        break;
                    case 2:
                        step = 3;
                        updateStep();
                        break;
                    case 3:
                        // The two patterns are compared as strings. On a match the step becomes 4,
                        // so updateStep saves; on a mismatch the step stays 3, so updateStep
                        // redraws the confirm prompt.
                        if (presenter.matchPasswords(LockPatternView.patternToString(firstPattern), LockPatternView.patternToString(pattern))) {
                            step = 4;
                        } else {
                            Dialogs.showToastText(ChangePwdActivity.this,"两次密码不一致");
                            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        }
                        updateStep();
                        break;
                }
            }
        }
    }

    private void updateStep() {
        switch (step) {
            case 0:
                repaintButton.setVisibility(View.INVISIBLE);
                hintView.setText(R.string.verify_old_password);
                patternView.enableInput();
                patternView.clearPattern();
                break;
            case 1:
                repaintButton.setVisibility(View.INVISIBLE);
                firstPattern = null;
                hintView.setText(R.string.typein_new_passWord);
                patternView.clearPattern();
                patternView.enableInput();
                break;
            case 3:
                // Repaint is offered only while confirming, because only then is there a first
                // pattern to discard.
                repaintButton.setVisibility(View.VISIBLE);
                patternView.clearPattern();
                patternView.enableInput();
                hintView.setText(R.string.typein_new_password_again);
                break;
            case 4:
                // Saving goes to the presenter, which calls onPasswordUpdated only when every
                // stage succeeds; after a failure the change starts again at step 0.
                step = 0;
                // step is already 0, so on success onPasswordUpdated redraws step 0 inside this
                // call, and the next line draws it again.
                presenter.updatePassword(LockPatternView.patternToString(firstPattern));
                updateStep();
                break;
        }
    }

    @Override
    public void setTitleFromResource(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(true);
            // The title and the back image live in a custom action bar layout; tapping the image
            // just finishes the activity.
            actionBar.setCustomView(R.layout.view_new_action_bar);
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.new_action_title);
            title.setText(getString(resId));

            ImageView image = (ImageView) actionBar.getCustomView().findViewById(R.id.new_action_img);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onPasswordUpdated(String password) {
        // Back at step 0, a further change starts by verifying the pattern just saved.
        step = 0;
        updateStep();
        Dialogs.showToast(this, R.string.password_update_succeed);

        Intent data = new Intent();
        data.putExtra("passWord", password);
        // The new pattern goes back to the caller under "passWord" when this activity finishes.
        setResult(RESULT_OK, data);
    }

    @Override
    public void onNewPasswordRequested() {
        step = 1;
        updateStep();
    }

    @Override
    public void onPasswordWrong() {
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 carries a pattern under "passWord" that goes straight to the presenter's
        // save, outside the step sequence.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String pwd = data .getStringExtra("passWord");
                presenter.updatePassword(pwd);
            }
        } else if(requestCode == 9) {
            if (resultCode == RESULT_OK){
                // An OK result for request code 9 restarts the app; any other result closes the
                // screen and ends the process.
                Dialogs.restartApp(this, "需要重新启动以设置密码和下载证书");
            } else {
                finish();
                System.exit(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        setTitleFromResource(R.string.change_pwd);

        // This activity is bound only if no earlier presenter is still unreleased.
        presenter = ChangePwdPresenterImpl.getInstance(this, this);
        // Only logs when no certificate "cert1" exists. The screen opens either way.
        presenter.checkCertExists();

        RepaintClickListener repaintListener = new RepaintClickListener();
        repaintButton = (TextView) findViewById(R.id.tv_repaint);
        repaintButton.setOnClickListener(repaintListener);

        hintView = (TextView) findViewById(R.id.hint);
        patternView = (LockPatternView) findViewById(R.id.lock_pattern);
        patternView.setOnPatternListener(new PatternListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //初始化进入修改密码页面时的初试状态（step=0） ，使页面的按钮，提示等符合步骤要求
        step = 0;
        //使页面的按钮，提示等符合步骤要求
        updateStep();
    }
}
