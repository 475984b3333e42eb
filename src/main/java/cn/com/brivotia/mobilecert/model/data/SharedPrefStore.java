package cn.com.brivotia.mobilecert.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.com.brivotia.mobilecert.AppPrefs;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.model.PreferenceStore;

import java.util.Set;

public class SharedPrefStore implements PreferenceStore {

    private static SharedPrefStore instance;

    private SharedPrefStore(Context context) {
        if (AppPrefs.preferences == null) {
            AppPrefs.preferences = AppUtils.getPrefs(context.getApplicationContext());
        }
    }

    public static SharedPrefStore getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefStore(context);
        }
        return instance;
    }

    @Override
    public void put(String key, Object object) {
        SharedPreferences.Editor editor = AppPrefs.preferences.edit();

        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object).apply();
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object).apply();
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object).apply();
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object).apply();
        } else if (object instanceof String) {
            editor.putString(key, (String) object).apply();
        } else if (object instanceof Set && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.putStringSet(key, (Set<String>) object).apply();
        }
    }

    @Override
    public Object get(String key, Object _default) {
        Object def = _default;
        if (_default instanceof Integer) {
            def = AppPrefs.preferences.getInt(key, (Integer) _default);
        } else if (_default instanceof Float) {
            def = AppPrefs.preferences.getFloat(key, (Float) _default);
        } else if (_default instanceof Long) {
            def = AppPrefs.preferences.getLong(key, (Long) _default);
        } else if (_default instanceof Boolean) {
            def = AppPrefs.preferences.getBoolean(key, (Boolean) _default);
        } else if (_default instanceof String) {
            def = AppPrefs.preferences.getString(key, (String) _default);
        } else if (_default instanceof Set && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            def = AppPrefs.preferences.getStringSet(key, (Set<String>) _default);
        }
        return def;
    }


}
