package cn.com.brivotia.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.com.brivotia.mobilecert.user.registe.RegisteActivity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartOpensRegistration() {
        Activity screen = host.start();
        assertTrue(screen instanceof RegisteActivity);
        assertEquals("设备识别编码:" + start.Host.DEVICE_ID, text(screen, R.id.tv_device_id));
    }

    @Test
    public void registrationReachesMainWithCertificate() {
        register("zhangsan");
        awaitToast("证书下载成功");
    }
}
