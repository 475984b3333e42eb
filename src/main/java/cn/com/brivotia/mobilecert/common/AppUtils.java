/*
 * Static helpers that share no state. They cover a decimal digit encoding of strings with scale
 * factors, resolving content and document URIs to file paths, preference, screen and foreground
 * lookups, and hex formatting. The path resolver picks a provider by URI authority and reads the
 * _data column through queryDataColumn. checkUpdate scrapes a version from a web page and signals
 * the caller only when it differs from the built-in one.
 */
package cn.com.brivotia.mobilecert.common;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.com.brivotia.mobilecert.custom.ResponseHandler;
import cn.com.brivotia.mobilecert.model.data.VolleyRequester;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 程序工具类
 */
public class AppUtils {
    /**
     * Multiplies the digit encoding of in by a scale. The literal "0000" stands for 10000; any
     * other scale is parsed as a number and throws NumberFormatException if it is not one.
     * Example: scale "25" and an encoding of 23 give 575.
     */
    public static long scaledHash(String in, String scale) {
        long ret = hashString(in);
        long factor = 10000;
        if (!"0000".equals(scale)) {
            factor = Long.parseLong(scale);
        }
        return factor * ret;
    }

    /**
     * Turns each decimal digit d, most significant first, into the byte d - 1 and decodes the
     * bytes with the platform charset. Example: 23 gives bytes {1, 2}, the reverse of hashString
     * on those bytes. Zero or negative input gives no bytes.
     */
    private static String digitsToString(long input) {
        List<Long> digits = new ArrayList<>();
        while (input >= 1) {
            long digit = input % 10;
            digits.add(digit - 1);
            input /= 10;
        }

        // Digits were collected least significant first, so the list is reversed before
        // conversion.
        Collections.reverse(digits);
        byte[] digitBytes = new byte[digits.size()];
        for (int i = 0; i < digits.size(); ++i) {
            digitBytes[i] = digits.get(i).byteValue();
        }
        return new String(digitBytes);
    }

    /**
     * Undoes scaledHash: divides by the same scale ("0000" meaning 10000), drops any remainder,
     * then decodes the digits. Example: 575 with scale "25" gives 23, then bytes {1, 2}. A scale
     * of "0" throws ArithmeticException.
     */
    public static String divideToString(long in, String scale) {
        long factor = 10000;
        if (!"0000".equals(scale)) {
            factor = Long.parseLong(scale);
        }
        long result = in / factor;
        return digitsToString(result);
    }

    /**
     * 获得地址栏获取到的文件的绝对路径
     */
    public static String getFilePath(Context context, Uri uri) {

        // Null arguments and unmatched document URIs give an empty result, while a content query
        // that finds no path can give null.
        String filePath = "";

        if ((context == null) || (uri == null)) {
            return filePath;
        }

        // Document URIs exist only from KitKat on, and for them the provider is chosen by
        // authority. Anything else is either a file URI, whose path is used directly, or a plain
        // content URI, queried for its _data column.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(context, uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                // External storage ids take the form volume:relative path, and only the primary
                // volume maps to a path. Example: "primary:Download/a.pdf" becomes the storage
                // root plus "/Download/a.pdf".
                final String[] split = docId.split(":");
                if (split.length >= 2) {
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }

                }
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {

                // Only a numeric id names a public download; others, such as "msf:12", leave the
                // path empty.
                if (TextUtils.isDigitsOnly(docId)) {
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    filePath = queryDataColumn(context, contentUri, null, null);
                }
            }
            // media document
            else if (isMediaDocument(uri)) {
                final String[] split = docId.split(":");
                if (split.length >= 2) {
                    final String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    // split[1] is the row id within the chosen media table. Other types have no
                    // table here and leave the path empty.
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[]{split[1]};

                    if (contentUri != null) {
                        filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
                    }
                }
            }
        } else {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            } else {
                filePath = queryDataColumn(context, uri, null, null);
            }
        }

        return filePath;
    }

    /**
     * Returns null when there is no cursor, no row or no _data column, as with a provider that
     * keeps no file. The cursor is always closed.
     */
    private static String queryDataColumn(Context context, Uri aContentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column_name = "_data";
        String[] projection = {column_name};

        try {
            cursor = context.getContentResolver().query(aContentUri, projection, selection, selectionArgs, null);
            if (cursor == null)
                return null;
            if (!cursor.moveToFirst())
                return null;
            int column_index = cursor.getColumnIndex(column_name);
            return column_index < 0 ? null : cursor.getString(column_index);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }


    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns width, then height, in pixels of the default display.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(dm);
        int[] size = new int[2];
        size[0] = dm.widthPixels;
        size[1] = dm.heightPixels;
        return size;

    }

    /**
     * to HexString
     */
    public static String toHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits: -1 is masked to 0xFF and gives "FF", and 10
        // gives "a", padded and uppercased to "0A".
        StringBuilder buf = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            String strHex = Integer.toHexString(b & 0xFF);
            if (strHex.length() < 2) {
                buf.append(0);
            }
            buf.append(strHex.toUpperCase());
        }
        return buf.toString();
    }

    /**
     * Encodes a string as a decimal number. Each byte plus one is added and the total is shifted
     * one place left, and the final division undoes the last shift. Bytes {1, 2} give 10 * (2 * 10
     * + 3) / 10 = 23. A byte plus one above 9 carries into the digit before it, and each byte adds
     * a place, so beyond about 18 bytes the long wraps.
     */
    private static long hashString(String str) {
        long hash = 0;
        for (byte b : str.getBytes()) {
            hash = 10 * (hash + (byte) (b + 1));
        }
        return hash / 10;
    }

    /**
     * True only if some running process is named exactly like the package and has foreground
     * importance; a null process list counts as not foreground.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.processName.equals(packageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Divides in by the digit encoding of s2 and returns the quotient as text, except that 10000
     * becomes "0000", the form the scale parameters above read as 10000. Example: if s2 encodes to
     * 23, in 230000 gives "0000" and in 575 gives "25".
     */
    public static String formatScaled(long in, String s2) {
        long hash = AppUtils.hashString(s2);
        long result = in / hash;

        if (result == 10000) {
            return "0000";
        } else {
            return Long.toString(result);
        }
    }

    /**
     * When silent is false, a progress dialog covers the check and is dismissed when the page
     * arrives. The callback runs only when a version is found and differs from the built-in one,
     * and it receives what 1 with the version string as obj.
     */
    public static void checkUpdate(final Context context, final boolean silent, final Handler.Callback callback) {
        if (!silent) {
            Dialogs.showProgress(context, "正在检查是否有新版本");
        }
        VolleyRequester.getInstance(context).get("http://update.example", null, new ResponseHandler<String>() {
            @Override
            protected void onSuccess(String response) {
                if (!silent) {
                    Dialogs.dismissProgress();
                }
                String version = parseVersion(response);
                // Any -debug suffix is stripped, so a debug build compares by its release number.
                if (!TextUtils.isEmpty(version) && !version.equals("1.0.0.9".contains("-debug") ? "1.0.0.9".replace("-debug", "") : "1.0.0.9")) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = version;
                    callback.handleMessage(msg);
                }
            }

            @Override
            protected void onError(Throwable error) {
                super.onError(error);
            }
        });

    }

    private static String parseVersion(String data) {
        String version = null;
        if (!TextUtils.isEmpty(data)) {

            Document doc = Jsoup.parse(data);
            Elements eles = doc.select("span[id]");
            for (Element ele : eles) {
                String id = ele.attr("id");
                if ("CA_Android".equals(id)) {
                    version = ele.text().replace("V", "");
                }
            }
        }
        return version;
    }
}
