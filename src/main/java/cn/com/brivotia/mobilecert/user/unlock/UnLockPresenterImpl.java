/*
 * Singleton that checks an unlock code by combining it with the stored "product" long into a key.
 * It asks InfosecCert to check that key as the PIN of "cert1", then reports to the callback either
 * success with the code or an error message.
 */
package cn.com.brivotia.mobilecert.user.unlock;

import android.content.Context;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;

public class UnLockPresenterImpl implements UnLockPresenter {
    private Context context;
    private UnLockCallback callback;

    private static UnLockPresenterImpl instance;

    private InfosecCert cert;
    private PreferenceStore model;

    private UnLockPresenterImpl(Context context, UnLockCallback callback) {
        this.context = context;
        this.callback = callback;
        cert = new InfosecCert();
        model = SharedPrefStore.getInstance(context);
    }

    /**
     * Later calls return the cached instance and ignore their arguments until release sets it back
     * to null.
     */
    public static UnLockPresenterImpl getInstance(Context context, UnLockCallback callback) {
        if (instance == null) {
            instance = new UnLockPresenterImpl(context, callback);
        }
        return instance;
    }
    @Override
    public void unlock(String unLockCode) {
        // A missing "product" entry reads as -1, which is reported as a failure without calling
        // the certificate check.
        long product = (Long) model.get("product", -1L);
        if (product==-1L) {
            callback.showError("解锁失败,请稍后再试");
        } else {
            //密钥
            String key = AppUtils.divideToString(product, unLockCode);
            int checkPIN = cert.checkPIN("cert1", key);

            // Only a result of 10000 counts as success; every other value is reported as a wrong
            // code.
            if (checkPIN == 10000) {
                callback.onUnlockSuccess(unLockCode);
            } else {
                callback.showError("解锁码不正确");
            }
        }
    }

    @Override
    public void release() {
        // Nulls every held reference, including the static instance, so the next getInstance
        // builds a new object.
        context = null;
        cert = null;
        callback = null;
        model = null;
        instance = null;

    }
}
