/*
 * Registers the device user by querying UserService asynchronously and caching the returned
 * profile in the preference store. It then routes to login if the "cert1" certificate exists, or
 * to password setup otherwise. completeSetup stores a "product" value derived from the password
 * and unlock code and opens MainActivity. A single static instance lives until release, and the
 * callback checks the view so that answers after release are ignored.
 */
package cn.com.brivotia.mobilecert.user.registe;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.user.UserService;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.common.ErrorCodes;
import cn.com.brivotia.mobilecert.main.MainActivity;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;
import cn.com.brivotia.mobilecert.user.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter Level Implementation for Handling the Registe Activity Logic
 */
public class RegistePresenterImpl implements RegistePresenter {
    private static RegistePresenterImpl instance;
    private Context context;
    private InfosecCert cert;
    private RegisteView view;
    private PreferenceStore store;

    private RegistePresenterImpl(Context context, RegisteView view) {
        this.context = context;
        this.view = view;
        cert = new InfosecCert();
        store = SharedPrefStore.getInstance(context);
    }

    public static RegistePresenterImpl getInstance(Context context, RegisteView view) {
        if (instance == null) {
            instance = new RegistePresenterImpl(context, view);
        }
        return instance;
    }

    @Override
    public void register(String encryptedUsername, String info) {
        // The answer arrives on a Handler.Callback, with arg1 holding a result code and obj the
        // payload.
        UserService.getUserInfo(encryptedUsername, info, 0, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (view == null) {
                    // released: the screen is gone and takes no answer
                    return true;
                }
                switch (message.arg1) {
                    // Success: obj is a JSONObject holding the profile fields read below.
                    case 1111:
                        JSONObject jobj = (JSONObject) message.obj;
                        // Written before parsing, so the flag stays true even if a field read
                        // throws.
                        store.put("isRegisted", true);
                        try {
                            // Missing keys store the placeholder text instead. A JSONException
                            // stops the remaining puts, so later fields keep their earlier values.
                            store.put("userName", jobj.has("username") ? jobj.getString("username") : "未录入");
                            store.put("realName", jobj.has("realname") ? jobj.getString("realname") : "未录入");
                            store.put("mobileNo", jobj.has("mobile") ? jobj.getString("mobile") : "未录入");
                            store.put("certPermission", jobj.has("iscert") ? jobj.getString("iscert") : "未录入");
                            store.put("tokenPermission", jobj.has("istoken") ? jobj.getString("istoken") : "未录入");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // With a certificate present the user goes to login to verify the existing
                        // pattern rather than replacing it.
                        if (cert.checkCertExist("cert1")) {
                            // 如果证书存在
                            Intent intent = new Intent(context, LoginActivity.class);
                            view.openIntent(intent, true);
                        } else {
                            view.navigateToSetPassword();
                        }
                        break;
                    case 2014:
                        // For code 2014, obj is an error-code string that ErrorCodes turns into a
                        // message.
                        view.showMessage(ErrorCodes.getMessage((String) message.obj));
                        break;
                    default:
                        // Any other code shows obj appended to a failure prefix.
                        view.showMessage("注册失败:" + message.obj);
                        break;
                }
                // Returning true marks the message as handled.
                return true;
            }
        });
    }

    @Override
    public void completeSetup(String password, String unlockCode) {
        // Unlike LoginPresenterImpl.setPassword, no certificate PIN is changed here; only the
        // derived product is stored.
        store.put("product", AppUtils.scaledHash(password, unlockCode));
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("passWord", password);
        view.openIntent(intent, true);
    }

    @Override
    public void release() {
        this.context = null;
        // Clearing the static field lets the next getInstance build a fresh presenter.
        instance = null;
        this.view = null;
        this.cert = null;
        this.store = null;
    }
}
