/*
 * Runs the update flow for one screen. checkVersion posts the installed versionCode and answers
 * through UpdateView with a dialog, a toast or a latest-version notice. downloadApk fetches the
 * package and offers it for install only if its signatures match the installed app. One static
 * instance holds the context, view and request client until release clears all of them, and each
 * callback tests the view for null first, so answers arriving after release do nothing.
 */
package cn.com.brivotia.mobilecert.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import cn.com.brivotia.mobilecert.common.ErrorCodes;
import cn.com.brivotia.mobilecert.custom.ResponseHandler;
import cn.com.brivotia.mobilecert.model.RequestSender;
import cn.com.brivotia.mobilecert.model.data.VolleyRequester;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新管理器
 */
public class UpdateManager implements UpdateService {
    private static UpdateManager instance;
    private Context context;
    private UpdateView view;
    private RequestSender client;

    private UpdateManager(Context context, UpdateView view) {
        this.context = context;
        this.view = view;
        client = VolleyRequester.getInstance(context);
    }

    /**
     * The arguments are used only when no instance exists; a later call with another context or
     * view gets the old manager, still bound to the first ones.
     */
    public static UpdateManager getInstance(Context context, UpdateView view) {
        if (instance == null) {
            instance = new UpdateManager(context, view);
        }
        return instance;
    }

    @Override
    public void checkVersion() {
        view.showChecking();
        try {
            // If the package lookup fails the exception is only printed, so the view has seen
            // showChecking but never showCheckDone.
            int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Map<String, String> params = new HashMap<String, String>();
            // The version code travels as text, so versionCode 9 is sent as "9"; platform_type is
            // fixed at 1.
            params.put("version", "" + code);
            params.put("platform_type", "1");
            client.post("http://update.example", params, new ResponseHandler<JSONObject>() {
                @Override
                protected void onError(Throwable error) {
                    super.onError(error);
                    if (view == null) {
                        // released: the screen is gone and takes no answer
                        return;
                    }
                    view.showToast(error.toString());
                }

                @Override
                protected void onSuccess(JSONObject response) {
                    if (view == null) {
                        return;
                    }
                    view.showCheckDone();
                    try {
                        String resultCode = response.getString("resultcode");
                        String msg = ErrorCodes.getMessage(resultCode);
                        // Any code other than SUCCESS becomes a toast with its ErrorCodes text,
                        // which is null for codes the table lacks. With SUCCESS, a false data flag
                        // means a newer build exists and its content text goes into the dialog;
                        // true means the app is current.
                        switch (resultCode) {
                            case ErrorCodes.SUCCESS:
                                Boolean isLatest = response.getBoolean("data");
                                if (!isLatest) {
                                    String content = response.getString("content");
                                    view.showUpdateDialog(content);
                                } else {
                                    view.showLatestVersion();
                                }
                                break;
                            default:
                                view.showToast(msg);
                                break;
                        }
                    } catch (JSONException e) {
                        // A malformed body is only printed; showCheckDone has already run, so the
                        // user sees the check end with no result.
                        e.printStackTrace();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void downloadApk() {
        client.download("http://update.example/uploads/CA_pkg/app.apk", new ResponseHandler<File>() {
            @Override
            protected void onSuccess(File response) {
                if (view == null) {
                    return;
                }
                // Installation is offered only after the signature check; a file that fails it is
                // only reported.
                if (isSignedAsInstalledApp(response)) {
                    view.installApk(Uri.fromFile(response));
                } else {
                    view.showToast("安装包校验失败");
                }
            }
        });
    }

    /**
     * True only when the archive parses, names this app's package and has the same set of
     * signatures as the installed app. Sets ignore order and collapse duplicates: archive {A, B}
     * against installed {B, A} passes, while {A} against {A, B} fails. After release the context
     * is null and the answer is false.
     */
    private boolean isSignedAsInstalledApp(File apk) {
        if (apk == null || context == null) return false;
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void release() {
        // Nulling the static instance as well lets the next getInstance build a fresh manager for
        // the next screen.
        context = null;
        view = null;
        instance = null;
        client = null;
    }
}
