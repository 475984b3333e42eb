/*
 * Runs a two-round gesture-pattern setup screen. The user draws a pattern of at least four cells,
 * then draws it again to confirm. On a match, the first pattern's string form goes back to the
 * caller as the "passWord" result extra. The field step drives the flow: 1 is the first draw, 3 is
 * awaiting confirmation, and 2 exists only briefly inside refreshState. The presenter compares the
 * two strings and calls back into onPasswordSet, which finishes the activity.
 */
package cn.com.brivotia.mobilecert.user.setpwd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.custom.ui.LockPatternView;

import java.util.ArrayList;
import java.util.List;

public class SetPwdActivity extends BaseActivity implements View.OnClickListener , SetPwdCallback {
    private TextView hintView;
    private TextView repaintView;

    private LockPatternView lockPatternView;
    /**
     * Copy of the first accepted pattern. It is set at step 1 and cleared when refreshState
     * restarts at step 1, so it is non-null whenever step is 3.
     */
    private List<LockPatternView.Cell> firstPattern;
    private int step;
    private SetPwdPresenter presenter;
    /**
     * 根据当前步骤刷新界面;1、第一次输入密码；2、第一次输入完成，切换到确认输入；3、等待确认输入的密码
     */
    private void refreshState() {
        // Step 2 is never left in place: it redraws the view for confirmation and moves straight
        // to 3, so the pattern listener only ever sees 1 or 3. For 3 this switch does nothing,
        // which leaves the current pattern and display mode on screen.
        switch (step) {
            case 1:
                repaintView.setVisibility(View.INVISIBLE);
                // Dropping the first pattern here means a restart through the repaint link always
                // requires both draws again.
                firstPattern = null;
                hintView.setText(R.string.setup_passwd);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case 2:
                repaintView.setVisibility(View.VISIBLE);
                hintView.setText(R.string.setup_passwd_again);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                step = 3;
                break;
            default:
                break;
        }
    }

    @Override
    public void onPasswordSet(String returnPwd) {
        Intent intent = new Intent();
        // The caller reads the confirmed pattern string from the "passWord" extra of the RESULT_OK
        // intent.
        intent.putExtra("passWord", returnPwd);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Not calling super keeps the activity open, so the screen can only be left by completing
        // the setup.
        Dialogs.showToastText(this,"请设置一个用于登录的手势密码！");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Repaint discards the first pattern and restarts from the first draw.
            case R.id.tv_repaint:
                step = 1;
                refreshState();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The presenter is a shared singleton and this activity serves as both context and
        // callback. Only the first call's callback is kept until release clears the instance.
        presenter = SetPwdPresenterImpl.getInstance(this, this);
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setCustomView(R.layout.view_action_bar);
        }
        Intent intent = getIntent();
        int requestCode = intent.getIntExtra("requestCode",0);
        // A requestCode extra of 2 hides the action bar. Any other value, including a missing
        // extra that defaults to 0, keeps the custom bar set up above.
        switch (requestCode){
            case 2:
                assert actionBar != null;
                actionBar.hide();
                break;
            default:
                break;
        }
        setContentView(R.layout.activity_user_set_pwd);
        hintView = (TextView) findViewById(R.id.hint);
        repaintView = (TextView) findViewById(R.id.tv_repaint);
        repaintView.setOnClickListener(this);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {

            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {

                // Patterns of fewer than four cells are rejected in either step, shown as wrong,
                // and leave step unchanged.
                if(pattern.size()<4){
                    Dialogs.showToast(SetPwdActivity.this, R.string.password_too_short);
                    lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                }else{
                    switch (step) {
                        case 1:
                            // Copied so that later changes to the list passed by the view cannot
                            // alter the stored first pattern.
                            firstPattern = new ArrayList<>(pattern);
                            step = 2;
                            refreshState();
                            break;
                        case 3:
                            // Both patterns are compared in their string form. On a match, the
                            // first pattern's string goes through returnPassword, which ends in
                            // onPasswordSet finishing the activity.
                            if ( presenter.checkMatch(LockPatternView.patternToString(firstPattern), LockPatternView.patternToString(pattern))) {
                                presenter.returnPassword(LockPatternView.patternToString(firstPattern));
                            } else {
                                Dialogs.showToastText(SetPwdActivity.this,"两次密码不一致");
                                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                            }
                            // With step still 3, this call changes nothing, so after a mismatch
                            // the next draw is again checked against the same first pattern.
                            refreshState();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // Starting at step 1 sets the first-draw hint and hides the repaint link.
        step = 1;
        refreshState();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing clears the presenter's static instance, so the next launch builds a fresh one
        // holding its own callback.
        presenter.release();
    }
}
