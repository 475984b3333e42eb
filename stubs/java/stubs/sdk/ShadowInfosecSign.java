/*
 * Robolectric shadow that stands in for InfosecSign's native signNative (library "InfosecSM") by
 * handing it to SoftToken. The app passes (data, certificate id, password), in that order.
 */
package stubs.sdk;

import cn.com.brivotia.mobile.android.sign.InfosecSign;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfosecSign.class)
public class ShadowInfosecSign {

    @Implementation
    protected String signNative(byte[] bytesToSign, String certId, String pin, int mode) {
        return SoftToken.sign(bytesToSign, certId, pin, mode);
    }
}
