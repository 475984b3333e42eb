/*
 * Reads the device identifier from the telephony service; the user and certificate calls send it
 * as imei, and requestCert also puts it in the subject.
 */
package cn.com.brivotia.mobile.android.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

}
