/*
 * Singleton behind the change-code screen. verifyCode derives a key from the stored "product" long
 * and the old code, then asks InfosecCert to check it as the PIN of "cert1". changeCode derives
 * the same key and stores AppUtils.scaledHash of it and the new code back under "product". Both
 * return false when "product" is missing and reads as -1.
 */
package cn.com.brivotia.mobilecert.user.unlockcode;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;

public class  UnLockCodePresenterImpl implements UnLockCodePresenter {
    private UnLockCodeCallback callback;
    private Context context;
    private PreferenceStore model;
    private InfosecCert cert;

    private static UnLockCodePresenterImpl instance;

    private UnLockCodePresenterImpl(UnLockCodeCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        model =  SharedPrefStore.getInstance(context);
        cert = new InfosecCert();
    }

    /**
     * Arguments are ignored while an instance is cached; release resets it.
     */
    public static UnLockCodePresenterImpl getInstance(UnLockCodeCallback callback, Context context) {
        if (instance == null) {
            instance = new UnLockCodePresenterImpl(callback,context);
        }
        return instance;
    }

    @Override
    public boolean verifyCode(String oldCode) {
        long product = (Long) model.get("product", -1L);
        if (product==-1L){
           return false;
        }else{
            String key = AppUtils.divideToString(product, oldCode);
            int checkPIN =  cert.checkPIN("cert1", key);
            // Only a result of 10000 is treated as a correct old code.
            return checkPIN == 10000;
        }
    }

    @Override
    public boolean codesMatch(String newCode, String repeatCode) {
        // TextUtils.equals tolerates nulls and compares case-sensitively.
        return TextUtils.equals(newCode,repeatCode);

    }

    @Override
    public boolean changeCode(String oldCode, String newCode) {
        // This method does not check the old code itself; the change screen calls verifyCode
        // first.
        long product = (Long) model.get("product", -1L);
        if (product == -1L) {
            return false;
        }else{
            String key =  AppUtils.divideToString(product, oldCode);
            long saltValue = AppUtils.scaledHash(key,newCode);
            // Replaces the stored Long with the new one from scaledHash.
            model.put("product",saltValue);
            // Returns true whenever a product value existed; the result of the put is not checked.
            return true;
        }
    }

    @Override
    public void release() {
        // Clears the static instance and all references so the next getInstance constructs a new
        // object.
        instance  = null;
        callback = null;
        context = null;
        model = null;
        cert = null;
    }
}
