/*
 * Stand-in for the camera scanner's CaptureActivity, which no registry serves: there is no camera
 * here, so the user types the code's text. OK returns it as SCAN_RESULT with RESULT_OK; back
 * returns RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint("二维码内容");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only SCAN_RESULT is set here, unlike ZXing's scanner, which also returns extras
                // such as SCAN_RESULT_FORMAT.
                setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text.getText().toString()));
                finish();
            }
        });
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }
}
