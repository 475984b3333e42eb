/*
 * Holds app-wide state in mutable static fields: a preferences handle, update and password flags,
 * and screen size.
 */
package cn.com.brivotia.mobilecert;

import android.content.SharedPreferences;

public class AppPrefs {
    public static SharedPreferences preferences = null; // 应用配置
    public static boolean autoUpdate = true;
    public static boolean passwordVerified = false;
    public static int screenHeight = 0;
    public static int screenWidth = 0;
}
