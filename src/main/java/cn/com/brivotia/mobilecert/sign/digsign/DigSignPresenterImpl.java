/*
 * Implements the text-signing presenter as a process-wide singleton: getInstance builds it once
 * from the first caller's context and view, and release clears it so the next call builds anew.
 * The chosen mode lives in the preference store under "sign_mode". The three sign methods turn the
 * text into bytes with the platform default charset and hand them, with the certificate id and
 * password, to InfosecSign.
 */
package cn.com.brivotia.mobilecert.sign.digsign;

import android.content.Context;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.RequestSender;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;
import cn.com.brivotia.mobilecert.model.data.VolleyRequester;

public class DigSignPresenterImpl implements DigSignPresenter {
    private static DigSignPresenterImpl instance;

    private Context context;
    private DigSignView view;

    private InfosecSign sign;
    private InfosecCert cert;

    private RequestSender httpClient;
    private PreferenceStore settings;

    private DigSignPresenterImpl(final Context context, final DigSignView view) {
        this.context = context;
        this.view = view;

        cert = new InfosecCert();
        sign = new InfosecSign();

        httpClient = VolleyRequester.getInstance(context);
        settings = SharedPrefStore.getInstance(context);
    }

    public static DigSignPresenterImpl getInstance(final Context context, final DigSignView view) {
        if (instance == null) {
            instance = new DigSignPresenterImpl(context, view);
        }
        return instance;
    }

    @Override
    public int getSignMode() {
        // Passes 0 as the fallback value; the result is cast to Integer, matching the int that
        // setSignMode stores.
        return (Integer) settings.get("sign_mode", 0);
    }

    @Override
    public String signData(String pwd, String plainText, String certId) {
        return sign.signDefault(plainText.getBytes(), certId, pwd);
    }

    @Override
    public void setSignMode(int signMode) {
        settings.put("sign_mode", signMode);
    }

    @Override
    public String signDetached(String pwd, String plainText, String certId) {
        // Spinner position 1 ends here, in signWithMode2.
        return sign.signWithMode2(plainText.getBytes(), certId, pwd);
    }

    @Override
    public String signAttached(String pwd, String plainText, String certId) {
        // Spinner position 2 ends here, in signWithMode1.
        return sign.signWithMode1(plainText.getBytes(), certId, pwd);
    }

    @Override
    public void release() {
        context = null;
        view = null;

        // Clearing the static field makes the next getInstance build a presenter bound to the new
        // screen.
        instance = null;

        cert = null;

        sign = null;

        httpClient = null;
        settings = null;
    }

}
