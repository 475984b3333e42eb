/*
 * Lets the user replace an existing unlock code. The old code must pass the presenter's
 * certificate check, and the new code must be entered twice identically before the presenter
 * stores a new derived value. All checks run in ConfirmClickListener on the confirm button, and
 * results are shown only as toasts. The activity stays open after both success and failure. The
 * action bar is swapped for a custom bar whose title comes from a string resource and whose left
 * image closes the screen.
 */
package cn.com.brivotia.mobilecert.user.unlockcode;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;

public class ChangeUnLockCodeActivity extends BaseActivity implements UnLockCodeCallback {
    private EditText oldCodeInput;
    private EditText newCodeInput;
    private EditText repeatCodeInput;

    private UnLockCodePresenter presenter;

    private final class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // All three inputs are trimmed, so leading or trailing spaces never become part of a
            // code.
            String oldCode = oldCodeInput.getText().toString().trim();
            String newCode = newCodeInput.getText().toString().trim();
            String repeatCode = repeatCodeInput.getText().toString().trim();

            // The old code is verified first, and the field is cleared on an empty or rejected
            // value. The new-code checks are reached only after that verification passes.
            if (!TextUtils.isEmpty(oldCode) && presenter.verifyCode(oldCode)) {
                if (!TextUtils.isEmpty(newCode) && !TextUtils.isEmpty(repeatCode)) {
                    if (!presenter.codesMatch(newCode, repeatCode)) {
                        Dialogs.showToastText(ChangeUnLockCodeActivity.this,"新解锁码与确认解锁码不一致！");
                    } else {
                        // On success all three fields are cleared; a false result leaves them as
                        // entered.
                        if(presenter.changeCode(oldCode,newCode)){
                            oldCodeInput.setText("");
                            newCodeInput.setText("");
                            repeatCodeInput.setText("");
                            Dialogs.showToastText(ChangeUnLockCodeActivity.this,"设置新解锁码成功");
                        }else{
                            Dialogs.showToastText(ChangeUnLockCodeActivity.this,"设置新解锁码失败！请重试！");
                        }
                    }
                } else {
                    Dialogs.showToastText(ChangeUnLockCodeActivity.this,"请输入完整的新解锁码与确认解锁码！");
                }
            }else{
                oldCodeInput.setText("");
                Dialogs.showToastText(ChangeUnLockCodeActivity.this,"请输入正确的原始解锁码");
            }
        }
    }

    @Override
    public void setTitleFromResource(int resId){
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setCustomView(R.layout.view_new_action_bar);
            TextView title = (TextView) (mActionBar.getCustomView().findViewById(R.id.new_action_title));
            title.setText(getString(resId));
            ImageView left = (ImageView) (mActionBar.getCustomView().findViewById(R.id.new_action_img));
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeUnLockCodeActivity.this.finish();
                }
            });
        }
    }

    public void initViews() {
        oldCodeInput =(EditText)findViewById(R.id.et_ori_unlock_code);
        newCodeInput =(EditText)findViewById(R.id.et_new_unlock_code);
        repeatCodeInput =(EditText)findViewById(R.id.et_repeat_unlock_code);
        Button confirmButton=(Button)findViewById(R.id.btn_confirm_change_pwd);
        confirmButton.setOnClickListener(new ConfirmClickListener());
        setTitleFromResource(R.string.unlock_change_pwd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_unlock_code);
        // The activity passes itself as both callback and context. getInstance takes the callback
        // first, and a cached instance ignores both.
        presenter = UnLockCodePresenterImpl.getInstance(this, this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the presenter's static instance so the next screen gets a fresh one.
        presenter.release();
    }
}
