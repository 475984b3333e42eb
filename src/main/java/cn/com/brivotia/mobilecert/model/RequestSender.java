/*
 * Contract for sending downloads and form posts whose results reach a Handler.Callback.
 */
package cn.com.brivotia.mobilecert.model;

import android.os.Handler;

import java.util.Map;

public interface RequestSender {

    public void download(String url, Handler.Callback callback);

    public void post(String url, Map<String, String> params, Handler.Callback callback);
}
