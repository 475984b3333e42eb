/*
 * Collects a new unlock code typed twice. When both entries are non-empty and equal, it returns
 * the code in the "unLockCode" extra with RESULT_OK and finishes. No presenter is used here; the
 * comparison happens in OkClickListener. The back key only shows a toast without calling super, so
 * the screen can be left only with a code.
 */
package cn.com.brivotia.mobilecert.user.unlockcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;

public class SetUnLockCodeActivity extends BaseActivity implements UnLockCodeCallback {

    private EditText firstCodeInput;
    private EditText secondCodeInput;

    public void returnUnlockCode(String unLockCode) {
        Intent mIntent = new Intent();
        mIntent.putExtra("unLockCode", unLockCode);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Dialogs.showToastText(this,"请设置一个解锁码！");
    }

    private final class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the bt_ok id is handled, and this listener is attached to that button alone.
            switch (v.getId()) {
                case R.id.bt_ok:
                    // Inputs are not trimmed here, so spaces count toward the code and a value
                    // made only of spaces is accepted.
                    String firstCode = firstCodeInput.getText().toString();
                    String secondCode = secondCodeInput.getText().toString();

                    if (!TextUtils.isEmpty(firstCode) && !TextUtils.isEmpty(secondCode)) {
                        if (!TextUtils.equals(firstCode, secondCode)) {
                            Dialogs.showToastText(SetUnLockCodeActivity.this,"两次输入的密码不一致！");
                        } else {
                            returnUnlockCode(firstCode);
                        }
                    } else {
                        Dialogs.showToastText(SetUnLockCodeActivity.this,"请设置解锁码！");
                    }
                    break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_unlock_code);
        firstCodeInput =(EditText)findViewById(R.id.et_first_unlock_code);
        secondCodeInput =(EditText)findViewById(R.id.et_second_unlock_code);
        Button confirmButton=(Button)findViewById(R.id.bt_ok);
        confirmButton.setOnClickListener(new OkClickListener());
        // The action bar is hidden after the content is set, and only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

    }


}
