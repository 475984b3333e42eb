/*
 * Wraps the native certificate store in the InfosecSM library and the certificate endpoints of the
 * service. The synchronous methods reset IMSSdk.errorCode to 0x0457, check their arguments (2003
 * when rejected), then return what native code gives. getCertState, requestCert and updateCert
 * read the userName stored by UserService.getUserInfo. Where needed they build a P10 with
 * createP10, POST through RequestManager and, on success, store the returned p7b with importCert
 * under the caller's certId. Their outcome goes only into a callback Message, whose what names the
 * operation and whose arg1 holds the code, though createP10 and importCert still set errorCode
 * along the way.
 */
package cn.com.brivotia.mobile.android.cert;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.net.JsonObjectRequest;
import cn.com.brivotia.mobile.android.net.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfosecCert {

    /**
     * certId and type go to native code unchecked; errorCode is reset first, so any other code
     * seen afterwards comes from this call.
     */
    public String getCertInfo(String certId, int type) {
        IMSSdk.errorCode = 0x0457;
        return getCertInfoNative(certId, type);
    }

    /**
     * Returns null without calling native code when a check fails, leaving 2003 in errorCode, and
     * callers treat an empty result as failure. For example, "SM2" with keySize 1024 fails the
     * third check, while "RSA" with 2048 reaches native code. endsWith is case-sensitive, and an
     * algorithm ending in neither suffix needs only a nonzero size.
     */
    public String createP10(String dn, String pinCode, String algorithm, int keySize) {
        String p10 = null;
        IMSSdk.errorCode = 0x0457;
        // RSA keys must be 1024 or 2048 bits, SM2 keys 256 bits
        if (TextUtils.isEmpty(dn)||TextUtils.isEmpty(pinCode)
                ||TextUtils.isEmpty(algorithm)||keySize==0) {
            IMSSdk.errorCode = 2003;
        } else if(algorithm.endsWith("RSA") && (keySize!=1024 && keySize!=2048)){
            IMSSdk.errorCode = 2003;
        } else if(algorithm.endsWith("SM2") && keySize != 256){
            IMSSdk.errorCode = 2003;
        } else {
            p10 = createP10Native(dn, pinCode, algorithm, keySize);
        }
        return p10;
    }

    /**
     * An empty certId gives null with 2003; bytes that do not parse as an X.509 certificate give
     * null with 2004.
     */
    public X509Certificate getCert(String certId) {
        IMSSdk.errorCode = 0x0457;
        X509Certificate certificate = null;
        if (TextUtils.isEmpty(certId)) {
            IMSSdk.errorCode = 2003;
            return certificate;
        }
        String[] certInfos = getCertNative(certId, 0);
        // Index 0 holds the Base64 certificate text; no other element is read here.
        String certBase64 = certInfos[0];
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(certBase64, Base64.DEFAULT)));
        } catch (CertificateException e) {
            e.printStackTrace();
            IMSSdk.errorCode = 2004;
        }
        return certificate;
    }

    /**
     * The request carries only username and imei, so the state is looked up by user and device.
     * With no stored user, the callback runs at once on the caller's thread with arg1 2006;
     * otherwise it runs later, when Volley delivers the reply.
     */
    public void getCertState(final String certId, final Handler.Callback callback) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.context);
        // This is the name UserService.getUserInfo stored after a successful lookup; without it
        // nothing is sent.
        String username = sharedPreferences.getString("userName", null);
        if (TextUtils.isEmpty(username)) {
            Message message = Message.obtain();
            message.what = 1002;
            message.arg1 = 2006;
            message.obj = "用户尚未注册";
            callback.handleMessage(message);
        } else {
            Map<String, String> reqParams = new HashMap<>();
            reqParams.put("username", username);
            reqParams.put("imei", DeviceInfo.getImei(IMSSdk.context));
            JsonObjectRequest getCertStateRequest = new JsonObjectRequest(Request.Method.POST,
                    IMSSdk.protocol + "://" + IMSSdk.host + "/" + IMSSdk.servicePath + "/cert/getCertState.action",
                    reqParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                // arg1 is 0x0457 with the integer certstate in obj when resultcode is "000000" and
                // certstate is present, and 2019 when certstate is absent. It is 2014 with the
                // server's code for any other resultcode, 2017 when resultcode is missing or null,
                // and 2018 when a field cannot be read; here obj is the exception message, not the
                // exception.
                public void handleResponse(JSONObject response) {
                    Message message = Message.obtain();
                    message.what = 1002;
                    try {
                        if(!response.isNull("resultcode")) {
                            String resultCode = response.getString("resultcode");
                            switch (resultCode) {
                                case "000000":
                                    if (!response.isNull("certstate")) {
                                        message.arg1 = 0x0457;
                                        // getInt also accepts numeric text such as "1";
                                        // non-numeric text throws and is handled by the catch
                                        // below.
                                        message.obj = response.getInt("certstate");
                                    } else {
                                        message.arg1 = 2019;
                                        message.obj = "没有状态字段";
                                    }
                                    break;
                                default:
                                    message.arg1 = 2014;
                                    message.obj = resultCode;
                                    break;
                            }
                        } else {
                            message.arg1 = 2017;
                            message.obj = "没有响应码";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        message.arg1 = 2018;
                        message.obj = e.getMessage();
                    }
                    callback.handleMessage(message);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Message message = Message.obtain();
                    message.what = 1002;
                    message.arg1 = 2018;
                    message.obj = error;
                    callback.handleMessage(message);
                }
            });
            // The request is queued, so this method returns before the callback runs.
            RequestManager.getInstance().addToRequestQueue(getCertStateRequest);
        }
    }

    /**
     * A stored user and an existing certificate for certId are required, checked in that order;
     * each failure reports through the callback at once (2006, then 2011). The new key and P10 are
     * made locally with pinCode before anything is sent, so a rejected P10 reports 2007 without a
     * network call.
     */
    public void updateCert(final String certId, String pinCode, final Handler.Callback callback) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.context);
        String username = sharedPreferences.getString("userName", null);
        if (TextUtils.isEmpty(username)) {
            Message message = Message.obtain();
            message.what = 1005;
            message.arg1 = 2006;
            message.obj = "用户尚未注册";
            callback.handleMessage(message);
            return;
        } else if (checkCertExist(certId)) {
            // a new request reuses the subject, algorithm and key size of the existing certificate
            String dn = getCertInfo(certId, 0);
            String algorithm = getCertInfo(certId, 8);
            // The key size text is parsed as a decimal integer such as "2048", and createP10 then
            // rechecks it against the algorithm text read just above.
            int keySize = Integer.parseInt(getCertInfo(certId, 5));
            String p10 = createP10(dn, pinCode, algorithm, keySize);
            if (TextUtils.isEmpty(p10)) {
                Message message = Message.obtain();
                message.what = 1005;
                message.arg1 = 2007;
                message.obj = "P10创建失败";
                callback.handleMessage(message);
                return;
            } else {
                Map<String, String> reqParams = new HashMap<>();
                reqParams.put("username", username);
                reqParams.put("p10", p10);
                reqParams.put("imei", DeviceInfo.getImei(IMSSdk.context));
                // The posted fields are username, p10 and imei; certId stays on the device and is
                // used only when importing the reply.
                JsonObjectRequest updateCertRequest = new JsonObjectRequest(Request.Method.POST,
                        IMSSdk.protocol + "://" + IMSSdk.host + "/" + IMSSdk.servicePath + "/cert/updateCert.action",
                        reqParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        Message message = Message.obtain();
                        message.what = 1005;
                        try {
                            if(!response.isNull("resultcode")) {
                                String resultCode = response.getString("resultcode");
                                switch (resultCode) {
                                    case "000000":
                                        if (!response.isNull("p7b")) {
                                            // The reply is imported under the same certId that was
                                            // checked above; a false result gives 2008, and
                                            // importCert's own errorCode stays set.
                                            if(importCert(response.getString("p7b"), certId)){
                                                message.arg1 = 0x0457;
                                                message.obj = "操作成功";
                                            } else {
                                                message.arg1 = 2008;
                                                message.obj = "导入证书失败";
                                            }
                                        } else {
                                            message.arg1 = 2016;
                                            message.obj = "证书响应没有P7B字段";
                                        }
                                        break;
                                    default:
                                        message.arg1 = 2014;
                                        message.obj = resultCode;
                                        break;
                                }
                            } else {
                                message.arg1 = 2017;
                                message.obj = "没有响应码";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message.arg1 = 2018;
                            // Unlike getCertState, obj holds the JSONException itself.
                            message.obj = e;
                        }
                        callback.handleMessage(message);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message message = Message.obtain();
                        message.what = 1005;
                        message.arg1 = 2018;
                        message.obj = error;
                        callback.handleMessage(message);
                    }
                });
                RequestManager.getInstance().addToRequestQueue(updateCertRequest);
            }
        } else {
            // This branch is reached when checkCertExist returns false; nothing is created or
            // sent.
            Message message = Message.obtain();
            message.what = 1005;
            message.arg1 = 2011;
            message.obj = "没有对应的证书";
            callback.handleMessage(message);
        }
    }

    /**
     * A new key and P10 are created instead of reusing an existing certificate. algorithm and
     * keySize are validated by createP10, so an unsupported pair reports 2007 through the callback
     * and leaves 2003 in errorCode.
     */
    public void requestCert(final String certId, final String pinCode, String algorithm, int keySize, final Handler.Callback callback) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.context);
        String username = sharedPreferences.getString("userName", null);
        if (TextUtils.isEmpty(username)) {
            Message message = Message.obtain();
            message.what = 1004;
            message.arg1 = 2006;
            message.obj = "用户尚未注册";
            callback.handleMessage(message);
            return;
        } else {
            String imei = DeviceInfo.getImei(IMSSdk.context);
            // The subject is the stored username and the IMEI joined by @, so "u1" and "123456"
            // give "u1@123456".
            String dn = username.concat("@").concat(imei);
            String p10 = createP10(dn, pinCode, algorithm, keySize);
            if (TextUtils.isEmpty(p10)) {
                Message message = Message.obtain();
                message.what = 1004;
                message.arg1 = 2007;
                message.obj = "P10创建失败";
                callback.handleMessage(message);
                return;
            } else {
                Map<String, String> reqParams = new HashMap<>();
                reqParams.put("username", username);
                reqParams.put("p10", p10);
                reqParams.put("imei", DeviceInfo.getImei(IMSSdk.context));
                JsonObjectRequest requestCertRequest = new JsonObjectRequest(Request.Method.POST,
                        IMSSdk.protocol + "://" + IMSSdk.host + "/" + IMSSdk.servicePath + "/cert/requestCert.action",
                        reqParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    // Uses the same outcome mapping as updateCert's handler, tagged with what
                    // 1004.
                    public void handleResponse(JSONObject response) {
                        Message message = Message.obtain();
                        message.what = 1004;
                        try {
                            if(!response.isNull("resultcode")) {
                                String resultCode = response.getString("resultcode");
                                switch (resultCode) {
                                    case "000000":
                                        if (!response.isNull("p7b")) {
                                            // The certificate is stored under the certId the
                                            // caller passed, which requestCert does not check
                                            // beforehand.
                                            if(importCert(response.getString("p7b"), certId)){
                                                message.arg1 = 0x0457;
                                                message.obj = "操作成功";
                                            } else {
                                                message.arg1 = 2008;
                                                message.obj = "导入证书失败";
                                            }
                                        } else {
                                            message.arg1 = 2016;
                                            message.obj = "证书响应没有P7B字段";
                                        }
                                        break;
                                    default:
                                        message.arg1 = 2014;
                                        message.obj = resultCode;
                                        break;
                                }
                            } else {
                                message.arg1 = 2017;
                                message.obj = "没有响应码";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message.arg1 = 2018;
                            message.obj = e;
                        }
                        callback.handleMessage(message);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message message = Message.obtain();
                        message.what = 1004;
                        message.arg1 = 2018;
                        message.obj = error;
                        callback.handleMessage(message);
                    }
                });
                RequestManager.getInstance().addToRequestQueue(requestCertRequest);
            }
        }
    }

    /**
     * Both arguments must be non-empty, or the result is false with 2003. Otherwise the native
     * result is returned unchanged, and on the Java side errorCode stays at the reset value.
     */
    public boolean importCert(String p7b, String certId) {
        IMSSdk.errorCode = 0x0457;
        boolean result = false;
        if (TextUtils.isEmpty(p7b) || TextUtils.isEmpty(certId)) {
            IMSSdk.errorCode = 2003;
            return result;
        } else {
            result = importCertNative(p7b, certId);
        }
        return result;
    }

    /**
     * All three strings must be non-empty; an old PIN equal to the new one is passed through as
     * is.
     */
    public boolean changePIN(String certId, String oldPinCode, String newPinCode) {
        IMSSdk.errorCode = 0x0457;
        boolean result = false;
        if (TextUtils.isEmpty(certId) || TextUtils.isEmpty(oldPinCode) || TextUtils.isEmpty(newPinCode)) {
            IMSSdk.errorCode = 2003;
            return result;
        } else {
            result = changePINNative(certId, oldPinCode, newPinCode);
        }
        return result;
    }

    /**
     * Only certId is checked, so an empty or null pinCode still reaches native code; a -1 from
     * this branch comes with 2003 in errorCode.
     */
    public int checkPIN(String certId, String pinCode) {
        IMSSdk.errorCode = 0x0457;
        int result = -1;
        if (TextUtils.isEmpty(certId)) {
            IMSSdk.errorCode = 2003;
            return result;
        } else {
            result = checkPINNative(certId, pinCode);
        }
        return result;
    }

    /**
     * A null or empty native result becomes null with 2005, so a non-null return is never empty.
     */
    public String getPublicKey(String certId) {
        IMSSdk.errorCode = 0x0457;
        String publicKey = null;
        if (TextUtils.isEmpty(certId)) {
            IMSSdk.errorCode = 2003;
            return publicKey;
        } else {
            String resultPublicKey = getPublicKeyNative(certId);
            if (TextUtils.isEmpty(resultPublicKey)) {
                IMSSdk.errorCode = 2005;
                return null;
            }
            publicKey = resultPublicKey;
        }
        return publicKey;
    }

    /**
     * certId is passed unchecked, even when empty; updateCert calls this before reading
     * certificate details.
     */
    public boolean checkCertExist(String certId) {
        IMSSdk.errorCode = 0x0457;
        return checkCertExistNative(certId);
    }

    /**
     * Neither resets nor sets errorCode, so errorCode keeps whatever the previous call left.
     */
    public boolean clearData(String certId) {
        return clearDataNative(certId);
    }

    /**
     * These are implemented in the InfosecSM library loaded by IMSSdk's static block; the Java
     * wrappers above add the argument checks.
     */
    private native String[] getCertNative(String certId, int algorithm);

    private native String getCertInfoNative(String certId, int type);

    private native String createP10Native(String dn, String pinCode, String algorithm, int keySize);

    private native boolean importCertNative(String p7b, String certId);

    private native boolean changePINNative(String certId, String oldPinCode, String newPinCode);

    private native int checkPINNative(String certId, String pinCode);

    private native String getPublicKeyNative(String certId);

    private native boolean checkCertExistNative(String certId);

    private native boolean clearDataNative(String certId);
}
