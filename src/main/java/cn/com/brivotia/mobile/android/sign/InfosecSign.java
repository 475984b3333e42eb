/*
 * Signs data through a native routine, and checks signatures or logs in by QR code through a
 * remote service. The three sign methods differ only in the mode passed to signNative, and they
 * report status in the shared static IMSSdk.errorCode. The other methods post form parameters with
 * Volley to a URL built from IMSSdk.protocol, host and servicePath, then pass one Message to the
 * caller's Handler.Callback. In that Message, what is 1011 for verification or 1008 for login.
 * arg1 is 1111 on success, 2014 for another server resultcode, 2017 when there is none, 2018 on
 * errors, 2003 for bad input and 2015 when signing fails.
 */
package cn.com.brivotia.mobile.android.sign;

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

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfosecSign {
    /**
     * Declared native, so its body runs outside Java. The public wrappers pass mode 0, 1 or 2 and
     * return its String result unchanged, and loginByQrCode treats a null or empty result as a
     * signing failure.
     */
    private native String signNative(byte[] bytesToSign, String alias, String pin, int mode);

    /**
     * 以模式0签名
     */
    public String signDefault(byte[] bytesToSign, String alias, String pin) {
        // Reset to success first so that a 2003 left by an earlier call does not linger. Callers
        // read IMSSdk.errorCode after the method returns, and this wrapper itself sets only 1111
        // or 2003.
        IMSSdk.errorCode = 1111;

        String signedData = null;
        //参数检查
        if (bytesToSign == null || bytesToSign.length <= 0 || TextUtils.isEmpty(pin) || TextUtils.isEmpty(alias)) {
            // Reached for null or zero-length data or for an empty alias or pin (TextUtils.isEmpty
            // counts null as empty). The native routine is skipped and null is returned.
            IMSSdk.errorCode = 2003;
        } else {
            // Mode 0 is also what loginByQrCode uses to sign the QR random code.
            signedData = signNative(bytesToSign, alias, pin, 0);
        }

        return signedData;
    }

    /**
     * attached 验签
     * @param signedData 签名数据
     * @param callback 结果回调
     */
    public void verifyAttached(String signedData, final Handler.Callback callback) {
        // Attached verification sends only the signed text; tsaText is always EMP and needCert is
        // 1.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("signedText", signedData);
        requestParams.put("tsaText", "EMP");
        requestParams.put("needCert", "1");

        // The URL is protocol, then ://, host, a slash, servicePath and the action path, so a
        // servicePath of appService yields .../appService/business/attachedVerify.action.
        String url = IMSSdk.protocol + "://" + IMSSdk.host + "/" + IMSSdk.servicePath + "/business/attachedVerify.action";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                requestParams,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response) {
                        parseResponse(response);
                    }

                    // Maps the server JSON to one Message. A resultcode of exactly 000000 gives
                    // arg1 1111; any other value gives 2014 with the code itself as obj, so
                    // callers can inspect the server's code.
                    public void parseResponse(JSONObject response){
                        Message msg = Message.obtain();
                        msg.what=1011;
                        try {
                            // isNull is true both for a missing key and for an explicit JSON null,
                            // and both cases yield 2017.
                            if (!response.isNull("resultcode")) {
                                String code = response.getString("resultcode");

                                switch (code) {
                                case "000000":
                                    msg.arg1 = 1111;
                                    msg.obj = "操作成功";
                                    break;
                                default:
                                    msg.arg1 = 2014;
                                    msg.obj = code;
                                    break;
                                }

                            } else {
                                msg.arg1 = 2017;
                                msg.obj = "没有响应码";
                            }
                        } catch (JSONException e) {
                            // A JSONException here becomes arg1 2018 with the exception as obj,
                            // the same arg1 that a network failure gets.
                            e.printStackTrace();
                            msg.arg1 = 2018;
                            msg.obj = e;
                        }

                        // The callback runs once per response, after msg is fully filled in.
                        callback.handleMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport or HTTP failures also use arg1 2018 but carry the VolleyError, so the
                // type of obj is what tells them apart from parse errors.
                Message msg = Message.obtain();
                msg.what = 1011;
                msg.arg1 = 2018;
                msg.obj = error;
                callback.handleMessage(msg);
            }
        });

        // Queuing is asynchronous: the method returns at once, and the result arrives only through
        // callback.
        RequestManager.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * 分离签名原文验签
     * @param signedData 签名数据
     * @param plainData 原文
     * @param callback 结果回调
     */
    public void verifyDetached(String signedData, String plainData, final Handler.Callback callback) {
        // Detached verification differs from verifyAttached only by also sending the original text
        // as plainText and by posting to detachedVerify.action; the response mapping is identical.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("plainText", plainData);
        requestParams.put("signedText", signedData);
        requestParams.put("tsaText", "EMP");
        requestParams.put("needCert", "1");

        String url = IMSSdk.protocol + "://" + IMSSdk.host + "/" + IMSSdk.servicePath + "/business/detachedVerify.action";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                requestParams,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response) {
                        parseResponse(response);
                    }

                    public void parseResponse(JSONObject response){
                        Message msg = Message.obtain();
                        msg.what=1011;
                        try {
                            if (!response.isNull("resultcode")) {
                                String code = response.getString("resultcode");

                                switch (code) {
                                case "000000":
                                    msg.arg1 = 1111;
                                    msg.obj = "操作成功";
                                    break;
                                default:
                                    msg.arg1 = 2014;
                                    msg.obj = code;
                                    break;
                                }

                            } else {
                                msg.arg1 = 2017;
                                msg.obj = "没有响应码";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg.arg1 = 2018;
                            msg.obj = e;
                        }

                        callback.handleMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = Message.obtain();
                msg.what = 1011;
                msg.arg1 = 2018;
                msg.obj = error;
                callback.handleMessage(msg);
            }
        });

        RequestManager.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * 根据二维码登录
     * @param decodeData 二维码包含的数据
     * @param alias 证书别名
     * @param pin 用户口令
     * @param callback 结果回调
     */
    public void loginByQrCode(String decodeData, String alias, String pin, final Handler.Callback callback) {
        // Input errors are reported synchronously, on the caller's thread, before any signing or
        // network call.
        if (TextUtils.isEmpty(decodeData)) {
            Message msg = Message.obtain();
            msg.what = 1008;
            msg.arg1 = 2003;
            msg.obj = "无效的参数";
            callback.handleMessage(msg);
            return;
        }

        // The QR payload is pipe-separated, and the pipe is escaped because split takes a regex.
        // For biz|rnd|42, business is biz, random is rnd and time is 42, and fields after the
        // third are ignored. Because split drops trailing empty strings, biz|rnd| yields two parts
        // and is rejected.
        String[] qrCodeArr = decodeData.split("\\|");
        if (qrCodeArr.length < 3) {
            Message msg = Message.obtain();
            msg.what = 1008;
            msg.arg1 = 2003;
            msg.obj = "无效的参数";
            callback.handleMessage(msg);
            return;
        }

        final String business = qrCodeArr[0];
        final String random = qrCodeArr[1];
        final String time = qrCodeArr[2];

        // 对随机码进行签名
        String signedData = signDefault(random.getBytes(), alias, pin);

        // Covers both signDefault rejecting the input (null, with IMSSdk.errorCode 2003) and the
        // native routine returning null or empty; nothing is sent in either case.
        if (TextUtils.isEmpty(signedData)) {
            Message msg = Message.obtain();
            msg.what = 1008;
            msg.arg1 = 2015;
            msg.obj = "签名失败";
            callback.handleMessage(msg);
            return;
        }

        // 发送登录请求
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("business", business); //业务编号
        requestParams.put("random", random); //随机码
        requestParams.put("time", time);
        requestParams.put("signedData", signedData); //随机码的签名值
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(IMSSdk.context);
        // The stored userName is sent as it is, and it is null when nothing has been saved under
        // that key.
        requestParams.put("username", pref.getString("userName", null));
        // The device IMEI is sent alongside it, read through DeviceInfo with the SDK's stored
        // context.
        requestParams.put("imei", DeviceInfo.getImei(IMSSdk.context));

        String url = IMSSdk.protocol + "://" + IMSSdk.host + "/" + IMSSdk.servicePath + "/business/loginByQRCode.action";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                requestParams,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response) {
                        parseResponse(response);
                    }

                    public void parseResponse(JSONObject response){
                        Message msg = Message.obtain();
                        // Login results use what 1008, unlike the 1011 of the verify methods, with
                        // the same arg1 codes.
                        msg.what=1008;
                        try {
                            if (!response.isNull("resultcode")) {
                                String code = response.getString("resultcode");

                                switch(code) {
                                case "000000":
                                    msg.arg1 = 1111;
                                    msg.obj = "操作成功";
                                    break;
                                default:
                                    msg.arg1 = 2014;
                                    msg.obj = code;
                                    break;
                                }

                            } else {
                                msg.arg1 = 2017;
                                msg.obj = "没有响应码";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg.arg1 = 2018;
                            msg.obj = e;
                        }

                        callback.handleMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = Message.obtain();
                msg.what = 1008;
                msg.arg1 = 2018;
                msg.obj = error;
                callback.handleMessage(msg);
            }
        });
        // As with the verify methods, the outcome arrives only through callback.
        RequestManager.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * 以模式1签名
     */
    public String signWithMode1(byte[] bytesToSign, String alias, String pin) {
        IMSSdk.errorCode = 1111;

        String signedData = null;
        //参数检查
        if (bytesToSign == null || bytesToSign.length <= 0 || TextUtils.isEmpty(pin) || TextUtils.isEmpty(alias)) {
            IMSSdk.errorCode = 2003;
        } else {
            // Same checks and error codes as signDefault; only the mode passed to signNative
            // differs.
            signedData = signNative(bytesToSign, alias, pin, 1);
        }
        return signedData;
    }

    /**
     * RAW格式验签
     * @param signedData 签名数据
     * @param plainData 原文
     * @param pemCertPath 证书路径
     * @param callback 结果回调
     */
    public void verifyRaw(String signedData, String plainData, String pemCertPath, final Handler.Callback callback) {
        Map<String, String> requestParams = new HashMap<String, String>();
        // Raw verification sends the original and signed text plus the signer's certificate, and
        // it omits needCert.
        requestParams.put("plainText", plainData);
        requestParams.put("signedText", signedData);
        requestParams.put("tsaText", "EMP");

        try {
            // The file may hold a PEM or DER X.509 certificate, since CertificateFactory accepts
            // both. It is re-encoded as DER and then as Base64 with the DEFAULT flag, which
            // inserts line breaks. try-with-resources closes the stream even if parsing fails.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try (FileInputStream fis = new FileInputStream(pemCertPath)) {
                Certificate cert = cf.generateCertificate(fis);
                String base64Cert = Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);
                requestParams.put("cert", base64Cert);
            }
        } catch (CertificateException | IOException e) {
            // The callback receives 2018 with the exception as obj, and nothing is sent.
            Message msg = Message.obtain();
            msg.what = 1011;
            msg.arg1 = 2018;
            msg.obj = e;
            callback.handleMessage(msg);
            return;
        }

        // Reached only once the certificate has been added to the parameters.
        String url = IMSSdk.protocol + "://" + IMSSdk.host + "/" + IMSSdk.servicePath + "/business/rawVerify.action";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                requestParams,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response) {
                        parseResponse(response);
                    }

                    public void parseResponse(JSONObject response){
                        Message msg = Message.obtain();
                        // Same resultcode mapping as the other verify methods, under what 1011.
                        msg.what=1011;
                        try {
                            if (!response.isNull("resultcode")) {
                                String code = response.getString("resultcode");

                                switch (code) {
                                case "000000":
                                    msg.arg1 = 1111;
                                    msg.obj = "操作成功";
                                    break;
                                default:
                                    msg.arg1 = 2014;
                                    msg.obj = code;
                                    break;
                                }

                            } else {
                                msg.arg1 = 2017;
                                msg.obj = "没有响应码";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg.arg1 = 2018;
                            msg.obj = e;
                        }

                        callback.handleMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = Message.obtain();
                msg.what = 1011;
                msg.arg1 = 2018;
                msg.obj = error;
                callback.handleMessage(msg);
            }
        });

        RequestManager.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * 以模式2签名
     */
    public String signWithMode2(byte[] bytesToSign, String alias, String pin) {
        IMSSdk.errorCode = 1111;

        String signedData = null;
        //参数检查
        if (bytesToSign == null || bytesToSign.length <= 0 || TextUtils.isEmpty(pin) || TextUtils.isEmpty(alias)) {
            IMSSdk.errorCode = 2003;
        } else {
            // Mode 2 variant, with the same validation as signDefault.
            signedData = signNative(bytesToSign, alias, pin, 2);
        }
        return signedData;
    }
}
