/*
 * Shows the about screen: a version label, a button that starts an update check, and the dialogs
 * and toasts that UpdateManager sends back through the UpdateView methods this activity
 * implements. onCreate takes the shared manager and the button calls checkVersion. The update
 * dialog's confirm button calls downloadApk, and a verified download comes back to installApk.
 * onDestroy releases the manager, which clears its singleton so the next opening of this screen
 * builds a new one bound to the new activity.
 */
package cn.com.brivotia.mobilecert.about;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;

public class AboutActivity extends BaseActivity implements UpdateView {
    @Override
    public void setTitleFromResource(int resTextId) {
        // Without an action bar the title stays unset; otherwise the bar switches to a custom
        // layout with an up arrow and the text goes into its action_title view.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.view_action_bar);
        TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.action_title);

        titleView.setText(getString(resTextId));
    }

    private UpdateService updateManager;

    @Override
    public void showUpdateDialog(String message) {
        // A null or empty message falls back to a fixed prompt; only the confirm button acts, and
        // cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(TextUtils.isEmpty(message) ? "发现新版本，马上下载?" : message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The manager downloads the package and calls back installApk only once
                        // its signatures have been checked.
                        updateManager.downloadApk();
                    }
                }).create()
                .show();
    }

    @Override
    public void installApk(Uri file) {
        // Hands the file URI to the activity that handles the APK MIME type.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(file, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    public void showToast(String msg) {
        Dialogs.showToastText(this, msg);
    }

    @Override
    public void showChecking() {
        Dialogs.showToastText(this, "开始检查新版本......");
    }

    @Override
    public void showCheckDone() {
        Dialogs.showToastText(this, "检查新版本结束......");
    }

    @Override
    public void showLatestVersion() {
        Dialogs.showToastText(this, "当前版本为最新版......");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitleFromResource(R.string.about);
        // getInstance returns an existing manager unchanged, so this activity becomes its view
        // only when no earlier instance is alive; the release in onDestroy clears the instance for
        // the next opening.
        updateManager = UpdateManager.getInstance(AboutActivity.this, this);
        ((TextView) findViewById(R.id.about_version_name)).setText("V ".concat("1.0.0.9"));
        ((Button) findViewById(R.id.btn_check_update)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateManager.checkVersion();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the manager's context, view and singleton, so network answers that arrive later
        // find a null view and are dropped.
        updateManager.release();
    }
}
