/*
 * Screen where the user picks a destination path and exports a certificate to it. The activity is
 * its own ExportCallback: it takes the shared exporter in onCreate and releases it in onDestroy.
 * The browse button opens FileBrowserActivity with request code 4, and the returned directory is
 * turned into a file path in the text field. The export button checks that the field is not empty
 * and then exports the certificate with id "cert1".
 */
package cn.com.brivotia.mobilecert.cert.export;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.file.FileBrowserActivity;

/**
 * 证书导出
 */
public class ExportActivity extends BaseActivity implements ExportCallback {

    private CertExporter certExporter;

    private EditText pathEdit;

    /**
     * Replaces the action bar content with a custom view whose image acts as a back button;
     * without an action bar nothing is set.
     */
    @Override
    public void setTitleFromResource(int titleResId) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setDisplayShowHomeEnabled(true);
            ab.setCustomView(R.layout.view_new_action_bar);
            TextView title = (TextView) ab.getCustomView().findViewById(R.id.new_action_title);
            title.setText(getString(titleResId));
            ImageView back = (ImageView) ab.getCustomView().findViewById(R.id.new_action_img);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onExportStart() {
        // The progress dialog opened here is dismissed by the success or failure handler and again
        // by onExportEnd.
        Dialogs.showProgress(this, "开始导出证书...");
    }

    @Override
    public void onExportEnd() {
        Dialogs.dismissProgress();
    }

    @Override
    public void onExportFailed() {
        // The dialog is dismissed before the toast so the message is not hidden behind it.
        Dialogs.dismissProgress();
        Dialogs.showToastText(this, "导出证书失败...");
    }

    @Override
    public void onExportSucceeded() {
        Dialogs.dismissProgress();
        Dialogs.showToastText(this, "导出证书成功...");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 matches the one passed to startActivityForResult in the click listener; a
        // cancelled pick leaves the field unchanged.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("filePath");
                // A fixed file name is appended to the chosen directory, e.g. "/sdcard/Download"
                // becomes "/sdcard/Download/cert.cer".
                pathEdit.setText(filePath.concat("/").concat("cert.cer"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_export);
        setTitleFromResource(R.string.cert_export);
        // Passing this activity as the callback means export events drive this screen's dialogs
        // and toasts.
        certExporter = CertExporterImpl.getInstance(this, this);

        pathEdit = (EditText) findViewById(R.id.export_path);
        Button exportButton = (Button) findViewById(R.id.export_button);
        Button browserButton = (Button) findViewById(R.id.browser);

        // One listener serves both buttons and tells them apart by view id.
        PathClickListener listener = new PathClickListener();
        exportButton.setOnClickListener(listener);
        browserButton.setOnClickListener(listener);

        pathEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error set by the empty-path check.
                if (s.length() >= 0) {
                    pathEdit.setError(null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing clears the shared exporter so a later screen gets one bound to itself, not to
        // this destroyed activity.
        certExporter.release();
    }

    private final class PathClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.export_button:
                    String filePath = pathEdit.getText().toString();
                    // An empty path shows an error on the field instead of exporting.
                    if (TextUtils.isEmpty(filePath)) {
                        pathEdit.setError("请选择路径");
                    } else {
                        certExporter.exportCert("cert1", filePath);
                    }
                    break;
                case R.id.browser:
                    Intent intent = new Intent(ExportActivity.this, FileBrowserActivity.class);
                    startActivityForResult(intent, 4);
                    break;
                default:
                    break;
            }
        }
    }
}
