/*
 * Carries out the home screen's certificate and update work using the InfosecCert and InfosecSign
 * libraries, the app's HTTP requester and a preference store, and reports each outcome to a
 * MainView. One instance is shared through getInstance until release clears it. Each operation
 * starts an asynchronous call whose Handler.Callback drops the result if the view is gone, then
 * switches on msg.arg1: 1111 takes the success path, 2014 turns msg.obj into text through
 * ErrorCodes, and any other value is shown with msg.obj appended. Existence, status and login
 * always use alias cert1, whatever alias apply and update are given.
 */
package cn.com.brivotia.mobilecert.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobilecert.AppPrefs;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.common.ErrorCodes;
import cn.com.brivotia.mobilecert.custom.ResponseHandler;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.RequestSender;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;
import cn.com.brivotia.mobilecert.model.data.VolleyRequester;

import java.io.File;
import java.util.Arrays;

public class MainPresenterImpl implements MainPresenter {

    private Context context;
    private MainView view;
    /**
     * Process-wide singleton; null after release, so the next getInstance builds a fresh one.
     */
    private static MainPresenterImpl instance;
    private InfosecSign signer;
    private InfosecCert certManager;
    private RequestSender downloader;
    /**
     * Receives the status text and registration flag written by checkCertStatus.
     */
    private PreferenceStore statusStore;

    private MainPresenterImpl(Context context, MainView view) {

        this.context = context;
        this.view = view;
        signer = new InfosecSign();
        certManager = new InfosecCert();
        downloader = VolleyRequester.getInstance(context);
        statusStore = SharedPrefStore.getInstance(context);

    }

    /**
     * The context and view are used only when the instance is first created; later callers get the
     * existing instance with its original view.
     */
    public static MainPresenterImpl getInstance(Context context, MainView view) {
        if (instance == null) {
            instance = new MainPresenterImpl(context, view);
        }
        return instance;
    }

    @Override
    public void downloadInstaller(final Context context) {

        // The downloaded file is installed only if isSignedAsInstalledApp accepts it; otherwise it
        // is deleted and a verification error is shown.
        VolleyRequester.getInstance(context).download("http://apps.example/uploads/CA_pkg/MobileCert.apk", new ResponseHandler<File>() {

            @Override
            protected void onSuccess(File response) {
                if (view == null) {
                    // released: the screen is gone and takes no answer
                    return;
                }
                if (isSignedAsInstalledApp(context, response)) {
                    view.installApk(Uri.fromFile(response));
                } else {
                    response.delete();
                    view.showDownloadError("安装包校验失败");
                }
            }

        });
    }

    /**
     * True only when the archive parses, carries at least one signature, has this app's package
     * name, and its signature array equals the installed app's element by element in the same
     * order. Any missing piece or a failed lookup of the installed package gives false.
     */
    private static boolean isSignedAsInstalledApp(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void updateCert(String alias, String passwd) {
        // Progress is shown before the call and dismissed in the callback whatever the outcome, as
        // long as the view still exists.
        view.showUpdatingProgress();
        certManager.updateCert(alias, passwd, new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (view == null) {
                    return true;
                }
                view.dismissUpdatingProgress();

                switch (msg.arg1) {
                case 1111:
                    view.showUpdateSuccess("证书更新成功");
                    break;
                case 2014:
                    view.showUpdateError(ErrorCodes.getMessage((String) msg.obj));
                    break;
                default:
                    view.showUpdateError("下载失败:" + msg.obj);
                    break;
                }

                return true;
            }
        });

    }

    @Override
    public void applyForCert(String alias, String passwd) {
        view.showDownloadingProgress();
        // Requests a new certificate with the fixed algorithm SHA256WithRSA and key size 2048.
        certManager.requestCert(alias, passwd, "SHA256WithRSA", 2048, new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (view == null) {
                    return true;
                }
                view.dismissDownloadingProgress();

                switch (msg.arg1) {
                case 1111:
                    view.showDownloadSuccess("证书下载成功");
                    break;
                case 2014:
                    view.showDownloadError(ErrorCodes.getMessage((String) msg.obj));
                    break;
                default:
                    view.showDownloadError("下载失败:" + msg.obj);
                    break;
                }

                return true;
            }
        });

    }

    @Override
    public void setAutoUpdate(boolean autoUpdate) {
        // The flag is static, so turning it off affects every later checkUpdate in this process.
        AppPrefs.autoUpdate = autoUpdate;
    }

    @Override
    public boolean hasCert() {
        return certManager.checkCertExist("cert1");
    }

    @Override
    public void release() {
        // Nulling view makes pending callbacks return early, and clearing instance lets a later
        // screen get a new presenter.
        this.context = null;
        this.view = null;
        instance = null;
        this.signer = null;
        this.certManager = null;
        this.downloader = null;
        this.statusStore = null;
    }

    @Override
    public void checkUpdate() {
        // Skipped entirely once auto update is off. Only msg.what 1 opens the dialog, with msg.obj
        // as the new version; other outcomes are ignored.
        if (AppPrefs.autoUpdate) {
            AppUtils.checkUpdate(context, true, new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (view == null) {
                        return true;
                    }
                    switch (msg.what) {
                    case 1:
                        view.showUpdateDialog((String) msg.obj);
                        break;
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void loginByQrCode(String qrCode, String passwd) {
        // Unlike apply and update, login shows no progress dialog.
        signer.loginByQrCode(qrCode, "cert1", passwd, new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (view == null) {
                    return true;
                }
                switch (msg.arg1) {
                case 1111:
                    view.showLoginSuccess("二维码登录成功!");
                    break;
                case 2014:
                    view.showLoginError(ErrorCodes.getMessage((String) msg.obj));
                    break;
                default:
                    view.showLoginError("二维码登录失败:" + msg.obj);
                    break;
                }

                return true;
            }
        });
    }

    @Override
    public void checkCertStatus() {
        certManager.getCertState("cert1", new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (view == null) {
                    return true;
                }
                switch (msg.arg1) {
                case 1111:

                    // On success msg.obj is an Integer code: 1, 3, 4 and 6 each store a status
                    // text, 4 and 6 also open the frozen or revoked dialog, and any other code
                    // changes nothing.
                    switch ((Integer) msg.obj) {
                    case 1:
                        statusStore.put("STATUS", "未申请");
                        break;
                    case 3:
                        statusStore.put("STATUS", "有效");
                        break;
                    case 4:
                        statusStore.put("STATUS", "冻结");
                        view.showFrozenDialog();
                        break;
                    case 6:
                        statusStore.put("STATUS", "已作废");
                        view.showRevokedDialog();
                        break;
                    }
                    break;
                case 2014:
                    // On the error path only RS0049 is acted on; every other code leaves the state
                    // and the screen unchanged.
                    switch ((String) msg.obj) {
                    case "RS0049":
                        // account was reset on the server: drop the local certificate
                        certManager.clearData("cert1");
                        // Clears the registration flag along with the local certificate, before
                        // the view is told to restart the app.
                        statusStore.put("isRegisted", false);
                        view.showStatusError("该账户已经被重置，请与管理员联系");
                        break;
                    }
                    break;
                }
                return true;
            }
        });
    }

}
