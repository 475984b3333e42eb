package cn.com.brivotia.mobilecert;

import android.net.Uri;

/**
 * 同步信号URI
 */
public class SyncSignalUris {
    /**
     * Uses authority cn.com.brivotia.mobilecert with path SYNC_SIGNAL.
     */
    public static final Uri SYNC_SIGNAL_URI = Uri.parse("content://cn.com.brivotia.mobilecert/SYNC_SIGNAL");
}
