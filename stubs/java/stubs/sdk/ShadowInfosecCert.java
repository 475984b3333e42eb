/*
 * Robolectric shadow that stands in for InfosecCert's native methods (library "InfosecSM") by
 * handing them to SoftToken. The app passes its certificate id where the Java names say PIN code.
 */
package stubs.sdk;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfosecCert.class)
public class ShadowInfosecCert {

    @Implementation
    protected String[] getCertNative(String certId, int algorithm) {
        return SoftToken.getCert(certId);
    }

    @Implementation
    protected String getCertInfoNative(String certId, int type) {
        return SoftToken.getCertInfo(certId, type);
    }

    @Implementation
    protected String createP10Native(String dn, String pinCode, String algorithm, int keySize) {
        return SoftToken.createP10(dn, pinCode, algorithm, keySize);
    }

    @Implementation
    protected boolean importCertNative(String p7b, String certId) {
        return SoftToken.importCert(p7b, certId);
    }

    @Implementation
    protected boolean changePINNative(String certId, String oldPinCode, String newPinCode) {
        return SoftToken.changePIN(certId, oldPinCode, newPinCode);
    }

    @Implementation
    protected int checkPINNative(String certId, String pinCode) {
        return SoftToken.checkPIN(certId, pinCode);
    }

    @Implementation
    protected String getPublicKeyNative(String certId) {
        return SoftToken.getPublicKey(certId);
    }

    @Implementation
    protected boolean checkCertExistNative(String certId) {
        return SoftToken.checkCertExist(certId);
    }

    @Implementation
    protected boolean clearDataNative(String certId) {
        return SoftToken.clearData(certId);
    }
}
