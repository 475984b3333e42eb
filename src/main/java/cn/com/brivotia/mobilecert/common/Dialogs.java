/*
 * Shared helpers for the app's dialogs and toasts, keeping one progress dialog and one toast in
 * static fields. A new toast appears only when the previous one is no longer visible, and
 * dismissProgress acts on the dialog that showProgress created last. The network error, exit and
 * restart dialogs end or relaunch the app from their confirm buttons.
 */
package cn.com.brivotia.mobilecert.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.AppPrefs;

/**
 * 弹出框管理类
 */
public class Dialogs {
    private static ProgressDialog progressDialog;
    private static Toast toast;

    public static void dismissProgress() {
        // Only a dialog that is showing is dismissed and forgotten; one already gone stays
        // referenced until the next showProgress replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static void showNetworkError(final Context context) {
        // The dialog cannot be cancelled, so it stays until OK is pressed, which ends the process.
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage("服务器连接失败,当前时段网络不稳定,请稍后再试!")
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        AppPrefs.passwordVerified = false;
                    }
                })
                .show();
    }

    public static void showToast(Context context, int resId) {
        // While the last toast is still on screen the new text is dropped rather than queued, so
        // rapid calls show only the first message.
        if (toast == null || toast.getView().getWindowVisibility() != View.VISIBLE) {
            toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public static void showProgress(Context context, String message) {
        // Overwrites the field without dismissing an earlier dialog, so only the newest one can be
        // closed through dismissProgress. A null or empty message falls back to a generic loading
        // text.
        progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(TextUtils.isEmpty(message) ? "请稍候,数据加载中……" : message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void confirmExit(final Context context) {
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage("是否退出?")
                .setPositiveButton(context.getString(R.string.is_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        AppPrefs.passwordVerified = false;
                    }
                })
                .setNegativeButton(context.getString(R.string.is_negative), null)
                .show();
    }

    /**
     * Same rule as showToast: the text is dropped while the previous toast is still visible.
     */
    public static void showToastText(Context context, String msg) {
        if (toast == null || toast.getView().getWindowVisibility() != View.VISIBLE) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public static void restartApp(final Context context, String message) {
        new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setCancelable(false).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Relaunches the app from the package's launch intent. CLEAR_TOP closes the
                // activities above the launcher one, and the verified-password flag is reset.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // FLAG_ACTIVITY_CLEAR_TASK 该flag要求intent对应的activity应用应该用在一个空task中
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                AppPrefs.passwordVerified = false;
            }
        }).create().show();
    }


}
