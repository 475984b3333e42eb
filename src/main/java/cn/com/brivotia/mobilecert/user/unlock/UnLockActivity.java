/*
 * Shows a screen where the user types an unlock code, which the presenter checks against the
 * certificate store. An error clears the input and shows a toast. Success returns the code to the
 * caller in the "unLockCode" extra with RESULT_OK and finishes the activity.
 */
package cn.com.brivotia.mobilecert.user.unlock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;

public class UnLockActivity extends BaseActivity implements UnLockCallback {

    private EditText codeInput;

    private UnLockPresenter presenter ;

    private void initViews() {

        codeInput = (EditText) findViewById(R.id.unlock_code);

        Button unlock = (Button) (findViewById(R.id.unlock_unlock));
        assert unlock != null;
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed before the check, so a value of only spaces counts as empty and
                // is never sent to the presenter.
                String unLockCode = codeInput.getText().toString().trim();
                if (!TextUtils.isEmpty(unLockCode)) {
                    presenter.unlock(unLockCode);
                } else {
                    Dialogs.showToastText(UnLockActivity.this, "请填写解锁码");
                }
            }
        });
    }

    @Override
    public void showError(String err) {
        codeInput.setText("");
        Dialogs.showToastText(UnLockActivity.this, err);
    }

    @Override
    public void onUnlockSuccess(String unLockCode) {
        Intent mIntent = new Intent();
        mIntent.putExtra("unLockCode", unLockCode);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtains the shared presenter with this activity as context and callback. A cached
        // instance keeps its first callback until release clears it.
        presenter = UnLockPresenterImpl.getInstance(this, this);
        setContentView(R.layout.activity_user_unlock);

        getSupportActionBar().hide();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the presenter's static instance so a later launch wires up a new callback.
        presenter.release();
    }
}
