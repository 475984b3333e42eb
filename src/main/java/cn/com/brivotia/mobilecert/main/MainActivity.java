/*
 * Runs the app's home screen: it routes taps on feature tiles to other screens, and drives
 * certificate application, update, status checks, QR-code login and app self-update through a
 * MainPresenter, while implementing MainView so the presenter can report back. The password from
 * the launching intent's "passWord" extra is the shared state: it goes to every certificate
 * operation, is forwarded to child screens, and is replaced after a gesture change or by a new
 * intent that carries one. onResume triggers the update check and then either applies for a
 * certificate or, once per instance, checks its status; onDestroy releases the presenter.
 */
package cn.com.brivotia.mobilecert.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.about.AboutActivity;
import cn.com.brivotia.mobilecert.base64.Base64Activity;
import cn.com.brivotia.mobilecert.cert.detail.DetailActivity;
import cn.com.brivotia.mobilecert.cert.export.ExportActivity;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.sign.digsign.DigSignActivity;
import cn.com.brivotia.mobilecert.sign.filesign.FileSignActivity;
import cn.com.brivotia.mobilecert.sign.verify.VerifyActivity;
import cn.com.brivotia.mobilecert.user.changepwd.ChangePwdActivity;
import cn.com.brivotia.mobilecert.user.unlockcode.ChangeUnLockCodeActivity;

import com.google.zxing.client.android.CaptureActivity;

public class MainActivity extends BaseActivity implements MainView {

    /**
     * The shared singleton from MainPresenterImpl; released in onDestroy.
     */
    private MainPresenter presenter;
    /**
     * Built on first use and reused, so repeated update callbacks never stack several dialogs.
     */
    private android.support.v7.app.AlertDialog updateDialog;

    /**
     * Lets onResume run the status check at most once per activity instance instead of on every
     * return to the screen.
     */
    private boolean statusChecked;

    /**
     * Click handler for the tiles, bound by view id; most actions need a stored certificate and
     * otherwise only show a toast asking for one to be downloaded.
     */
    public void TiaoZhuan(View v) {
        switch (v.getId()) {
        case R.id.main_bookinfo_icon:
            if (presenter.hasCert()) {
                startActivity(new Intent(this, DetailActivity.class));
            } else {
                Dialogs.showToastText(this, "请下载证书");
            }
            break;
        case R.id.main_lin_download:
            TextView text = (TextView) findViewById(R.id.main_tet_download);
            // The tile's label picks the action: it shows the apply text until a certificate
            // exists, after which onCreate and showDownloadSuccess switch it to the update text.
            if (text.getText().toString().equals("证书申请")) {
                presenter.applyForCert("cert1", getIntent().getStringExtra("passWord"));
            } else {
                if (presenter.hasCert()) {
                    presenter.updateCert("cert1", getIntent().getStringExtra("passWord"));
                } else {
                    Dialogs.showToastText(this, "请下载证书");
                }
            }
            break;
        case R.id.main_bookout:
        case R.id.main_digsign:
        case R.id.main_filesign:
            if (presenter.hasCert()) {
                // One branch serves three tiles: the view id picks the export, digital-sign or
                // file-sign screen, and each receives the current password.
                Intent intent = new Intent(this, v.getId() == R.id.main_bookout ? ExportActivity.class
                        : v.getId() == R.id.main_digsign ? DigSignActivity.class : FileSignActivity.class);
                intent.putExtra("passWord",
                        getIntent().getStringExtra("passWord"));
                startActivity(intent);
            } else {
                Dialogs.showToastText(this, "请下载证书");
            }
            break;
        case R.id.main_changecode:
            if (presenter.hasCert()) {
                startActivity(new Intent(this, ChangeUnLockCodeActivity.class));
            } else {
                Dialogs.showToastText(this, "请下载证书");
            }
            break;
        case R.id.main_changegesture:
            if (presenter.hasCert()) {
                // Started for a result with code 100, so the new password comes back through
                // onActivityResult.
                startActivityForResult(new Intent(this, ChangePwdActivity.class), 100);
            } else {
                Dialogs.showToastText(this, "请下载证书");
            }
            break;
        case R.id.main_verify:
            // Verify, Base64 and About open without any certificate check.
            startActivity(new Intent(this, VerifyActivity.class));
            break;
        case R.id.main_base64:
            startActivity(new Intent(this, Base64Activity.class));
            break;
        case R.id.main_about:
            startActivity(new Intent(this, AboutActivity.class));
            break;
        }
    }

    @Override
    public void installApk(Uri installer) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Hands the downloaded package to the system installer by its package-archive MIME type.
        i.setDataAndType(installer, "application/vnd.android.package-archive");
        startActivity(i);
    }

    @Override
    public void showDownloadError(String message) {
        Dialogs.showToastText(this, message);
    }

    @Override
    public void showDownloadSuccess(String message) {
        Dialogs.showToastText(this, message);
        // The tile switches to update mode only if the certificate is now actually present.
        if (presenter.hasCert()) {
            ImageView imageView = (ImageView) findViewById(R.id.main_img_download);
            TextView textView = (TextView) findViewById(R.id.main_tet_download);
            imageView.setImageResource(R.mipmap.bookupdate_icon);
            textView.setText("证书更新");
            Log.e("MainActivty", "证书更新");
        }
    }

    @Override
    public void showLoginSuccess(String message) {
        Dialogs.showToastText(this, message);
    }

    @Override
    public void showLoginError(String message) {
        Dialogs.showToastText(this, message);
    }

    @Override
    public void showUpdateSuccess(String info) {
        Dialogs.showToastText(this, info);
    }

    @Override
    public void showUpdateError(String info) {
        Dialogs.showToastText(this, info);
    }

    @Override
    public void showStatusError(String info) {
        // Status errors go through Dialogs.restartApp rather than a toast.
        Dialogs.restartApp(this, info);
    }

    @Override
    public void showUpdateDialog(String newVersion) {
        // The dialog is created on the first call only, and isShowing keeps it from being shown
        // twice. Either button clears auto update, so checkUpdate stops prompting while that flag
        // stays false.
        updateDialog = updateDialog == null ? new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.found_new_version).setMessage("发现新版本，马上下载?")
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.downloadInstaller(MainActivity.this);
                        presenter.setAutoUpdate(false);
                    }
                }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.setAutoUpdate(false);
                    }
                }).create() : updateDialog;

        if (!updateDialog.isShowing()) updateDialog.show();
    }

    @Override
    public void showDownloadingProgress() {
        // Downloading and updating both go through the one progress dialog in Dialogs, so either
        // dismiss call closes whichever is open.
        Dialogs.showProgress(this, "证书下载中......");
    }

    @Override
    public void dismissDownloadingProgress() {
        Dialogs.dismissProgress();
    }

    @Override
    public void showUpdatingProgress() {
        Dialogs.showProgress(this, "证书更新中......");
    }

    @Override
    public void dismissUpdatingProgress() {
        Dialogs.dismissProgress();
    }

    @Override
    public void showRevokedDialog() {
        new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
                .setMessage("该账户已经被作废，请联系管理员").setPositiveButton(android.R.string.yes, null).create().show();
    }

    @Override
    public void showFrozenDialog() {
        new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
                .setMessage("该账户已经被冻结，请联系管理员").setPositiveButton(android.R.string.yes, null).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5: QR code scan, 100: gesture password change
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // The capture screen returns the decoded text under SCAN_RESULT, which is used as a
            // login code together with the current password.
            handleScanResult(data.getStringExtra("SCAN_RESULT"));
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            // Overwrites the password in this activity's own intent, so later certificate calls
            // and child screens use the new one.
            getIntent().putExtra("passWord",
                    data.getStringExtra("passWord"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation before leaving the app instead of closing the screen at once.
        Dialogs.confirmExit(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        // Zero elevation removes the action bar's shadow.
        actionBar.setElevation(0.0F);

        // Passes this activity as both Context and MainView; since the presenter is a singleton, a
        // call while one still exists keeps the earlier context and view.
        presenter = MainPresenterImpl.getInstance(this, this);

        // The download tile's label and icon are set from the stored certificate here, and
        // TiaoZhuan later reads that label to choose between apply and update.
        if (presenter.hasCert()) {
            ImageView iv = (ImageView) findViewById(R.id.main_img_download);
            TextView tv = (TextView) findViewById(R.id.main_tet_download);
            iv.setImageResource(R.mipmap.bookupdate_icon);
            tv.setText("证书更新");
        }

        ImageView imageView = (ImageView) findViewById(R.id.main_erweima_img);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Scanning needs a certificate; the scan intent is pinned to the bundled
                // CaptureActivity and uses request code 5.
                if (presenter.hasCert()) {
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.setClass(MainActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, 5);
                } else {
                    Dialogs.showToastText(MainActivity.this, "请下载证书");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing clears the presenter's view, so late callbacks are dropped, and lets the next
        // getInstance build a new presenter.
        presenter.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries a password replaces the current one, so a relaunch without
        // it keeps the existing password.
        if (intent.hasExtra("passWord")) setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        presenter.checkUpdate();

        // Without a certificate, every resume starts a new application under alias cert1; with
        // one, the status is checked only on the first resume.
        if (!presenter.hasCert()) {
            presenter.applyForCert("cert1", getIntent().getStringExtra("passWord"));
        } else {
            if (!statusChecked) {
                presenter.checkCertStatus();
                statusChecked = true;
            }
        }
    }

    private void handleScanResult(String rawResult) {
        // The scanned text is passed on unchanged, with the password from the current intent.
        presenter.loginByQrCode(rawResult, getIntent().getStringExtra("passWord"));
    }
}
