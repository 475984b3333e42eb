/*
 * Handler.Callback that routes messages by their what code. Code 888 casts obj to T and passes it
 * to onSuccess, code 999 casts obj to Throwable and passes it to onError, and other codes are
 * ignored. Returning true for every message tells Handler that the message was consumed.
 */
package cn.com.brivotia.mobilecert.custom;

import android.os.Handler;
import android.os.Message;

/**
 * 通用Handler，根据消息类型分发返回的结果或异常
 */
public abstract class ResponseHandler<T> implements Handler.Callback {

    /**
     * 对返回的结果进行处理
     *
     * @param t 返回的结果
     */
    protected abstract void onSuccess(T t);

    /**
     * 发生异常时调用，默认打印异常
     *
     * @param throwable 异常信息
     */
    protected void onError(Throwable throwable) {
        // A null throwable, e.g. a 999 message sent without obj, is ignored.
        if (throwable != null)
            throwable.printStackTrace();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 888:
                // The cast is unchecked, so an obj of the wrong type shows up as a
                // ClassCastException where the subclass uses it.
                onSuccess((T) msg.obj);
                break;
            case 999:
                onError((Throwable) msg.obj);
                break;
            default:
                break;
        }
        return true;
    }

}
