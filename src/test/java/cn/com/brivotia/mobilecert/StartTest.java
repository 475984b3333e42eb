/*
 * Launches the app through the host and checks what the first start leads to. A fresh install
 * lands on registration, which shows the device id that Host gives the telephony service. A key
 * store file the SDK cannot start from ends in a network error dialog whose button quits the app.
 * An SDK initialised with an unusable CA certificate has no request manager, and a completed
 * registration ends with the certificate downloaded.
 */
package cn.com.brivotia.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.RequestManager;
import cn.com.brivotia.mobilecert.user.registe.RegisteActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    @Test
    public void firstStartOpensRegistration() {
        Activity screen = host.start();
        assertTrue(screen instanceof RegisteActivity);
        // The label is this fixed prefix followed by the id that Host sets on the TelephonyManager
        // shadow, so the screen reads the id from the phone service.
        assertEquals("设备识别编码:" + start.Host.DEVICE_ID, text(screen, R.id.tv_device_id));
    }

    @Test
    public void failedSdkStartShowsTheNetworkErrorAndQuits() throws Exception {
        File keyStore = new File(RuntimeEnvironment.getApplication().getFilesDir(), "InfosecSM");
        // Deleting the key store and creating an empty file of the same name is what makes the SDK
        // start fail. The assertion also fails if no key store existed to delete.
        assertTrue(keyStore.delete() && keyStore.createNewFile());
        // start returns null because the splash starts no next screen once the SDK start has
        // failed.
        assertNull(host.start());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("服务器连接失败,当前时段网络不稳定,请稍后再试!", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Clicking only posts the quit; it surfaces as the Exited throwable when the main looper
        // runs.
        assertThrows(Exited.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void sdkWithAnUnusableCaCertificateSendsNothing() {
        host.start();
        IMSSdk.init(RuntimeEnvironment.getApplication(), host.ims.host(), "appService", "bm90IGEgY2VydGlmaWNhdGU=");
        // After init with this certificate argument there is no request manager, so getInstance
        // throws instead of a request going out.
        assertThrows(IllegalStateException.class, RequestManager::getInstance);
    }

    @Test
    public void registrationReachesMainWithCertificate() {
        register("zhangsan");
        awaitToast("证书下载成功");
    }
}
