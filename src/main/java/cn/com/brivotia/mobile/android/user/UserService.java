/*
 * Looks up a user at the service and, when the service accepts, records the username in default
 * shared preferences under userName, the key InfosecCert reads before any certificate request. The
 * reply arrives asynchronously through the callback as a Message whose what is 1001 and whose arg1
 * holds the outcome code.
 */
package cn.com.brivotia.mobile.android.user;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.net.JsonObjectRequest;
import cn.com.brivotia.mobile.android.net.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService {

    public static void getUserInfo(final String username, final String tattedCode, int userType, final Handler.Callback callback) {
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("username", username);
        reqParams.put("tattedcode", tattedCode);
        // userType is sent as its decimal text, so 2 becomes "2".
        reqParams.put("usertype", String.valueOf(userType));
        String imei = DeviceInfo.getImei(IMSSdk.context);
        reqParams.put("imei", imei);
        JsonObjectRequest userInfoRequest = new JsonObjectRequest(Request.Method.POST,
                IMSSdk.protocol + "://" + IMSSdk.host + "/" + IMSSdk.servicePath + "/userinfo/getUserInfo.action",
                reqParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // arg1 is 0x0457 with the whole JSON reply in obj for result code "000000", 2014 with
            // the code for any other value, 2017 when resultcode is missing or null, and 2018 with
            // the exception when a field cannot be read.
            public void handleResponse(JSONObject response) {
                Message message = Message.obtain();
                message.what = 1001;
                try {
                    if(!response.isNull("resultcode")) {
                        String resultCode = response.getString("resultcode");
                        switch (resultCode) {
                            case "000000":
                                // remember the registered user for the certificate calls
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.context);
                                // This stores the name the caller passed, not a value from the
                                // reply; apply writes in the background, and a later success with
                                // another name replaces it.
                                sharedPreferences.edit().putString("userName", username).apply();
                                message.arg1 = 0x0457;
                                message.obj = response;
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
                // Network, HTTP and parse failures from JsonObjectRequest arrive here and share
                // code 2018 with the JSON errors above; obj holds the VolleyError.
                Message message = Message.obtain();
                message.what = 1001;
                message.arg1 = 2018;
                message.obj = error;
                callback.handleMessage(message);
            }
        });
        RequestManager.getInstance().addToRequestQueue(userInfoRequest);
    }

}
