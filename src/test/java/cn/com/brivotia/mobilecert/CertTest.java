/*
 * Drives the certificate features end to end. Each test registers a user through AppTest.register,
 * then works the main screen and the screens it opens. What those screens show is checked against
 * the certificate stored under the alias cert1, read with InfosecCert. The account-state tests
 * change only the user name and then bring the main screen back to the front. The provider test
 * reads the content provider through the two URIs below, as another app would.
 */
package cn.com.brivotia.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.main.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/** The certificate: applying, updating, its state, details, export and the provider. */
public class CertTest extends AppTest {

    /**
     * The query path answers one row of named columns about the certificate; the cert path answers
     * the encoded certificate in its first column.
     */
    private static final Uri QUERY = Uri.parse("content://cn.com.brivotia.mobilecert.model.CertProvider/query");
    private static final Uri CERT = Uri.parse("content://cn.com.brivotia.mobilecert.model.CertProvider/cert");

    @Test
    public void certificateIsAppliedForThenUpdated() {
        MainActivity main = register("zhangsan");
        awaitToast("证书下载成功");
        X509Certificate first = new InfosecCert().getCert("cert1");
        // The subject's CN joins the registered name and the host's device id with @.
        assertTrue(first.getSubjectX500Principal().getName().contains("CN=zhangsan@" + Host.DEVICE_ID));
        click(main, R.id.main_lin_download);
        awaitToast("证书更新成功");
        X509Certificate second = new InfosecCert().getCert("cert1");
        // An update gives a new serial number but keeps the same subject.
        assertNotEquals(first.getSerialNumber(), second.getSerialNumber());
        assertEquals(first.getSubjectX500Principal(), second.getSubjectX500Principal());
    }

    @Test
    public void mainScreenWithoutAPasswordHasNoCertificate() {
        Activity registe = host.start();
        type(registe, R.id.et_user_name, "zhangsan");
        click(registe, R.id.tv_login);
        next(registe);
        // An empty Intent gives the main screen no passWord extra, which is the case under test;
        // the toast is read at once, with no wait.
        MainActivity main = host.launch(MainActivity.class, new android.content.Intent());
        assertEquals("下载失败:P10创建失败", toast());
        assertEquals("证书申请", text(main, R.id.main_tet_download));
        click(main, R.id.main_digsign);
        assertEquals("请下载证书", toast());
        // Clearing the toasts makes the next assertion prove that the file-sign button shows its
        // own toast, not the earlier one.
        ShadowToast.reset();
        click(main, R.id.main_filesign);
        assertEquals("请下载证书", toast());
    }

    @Test
    public void frozenAccountIsShownOnTheNextVisit() {
        // Only the user name differs between the account-state tests, so it alone decides whether
        // the frozen, revoked or reset answer comes back.
        visitAgain(register("lisi"));
        assertTrue(Host.await(() -> "该账户已经被冻结，请联系管理员".equals(dialogMessage())));
    }

    @Test
    public void revokedAccountIsShownOnTheNextVisit() {
        visitAgain(register("wangwu"));
        assertTrue(Host.await(() -> "该账户已经被作废，请联系管理员".equals(dialogMessage())));
    }

    @Test
    public void resetAccountLosesItsCertificate() {
        MainActivity main = register("zhaoliu");
        visitAgain(main);
        assertTrue(Host.await(() -> "该账户已经被重置，请与管理员联系".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertFalse(new InfosecCert().checkCertExist("cert1"));
        // With the certificate gone, a restart lands on the register screen.
        assertTrue(host.restart() instanceof cn.com.brivotia.mobilecert.user.registe.RegisteActivity);
    }

    /** The user opens another screen and comes back to the main screen. */
    private void visitAgain(MainActivity main) {
        click(main, R.id.main_changecode);
        // Closing the opened screen brings the main screen back to the front, which is when these
        // tests expect the account state to appear.
        host.back(next(main));
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown or it has no message view, so the callers'
        // await keeps polling instead of failing.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void detailsListTheCertificate() {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_bookinfo_icon);
        Activity detail = next(main);
        ListView list = detail.findViewById(R.id.certdetail_listview);
        // The list fills later, so the count of 9 is awaited before any row is read.
        assertTrue(Host.await(() -> list.getAdapter().getCount() == 9));
        X509Certificate cert = new InfosecCert().getCert("cert1");
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < 9; i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
            // Each row is a map whose name entry is the label and whose certdetail entry is the
            // value; keying by label makes row order irrelevant.
            rows.put(row.get("name"), row.get("certdetail"));
        }
        // The expected dates are formatted with this pattern in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("3", rows.get("版本"));
        // The serial is expected in upper-case hexadecimal; for example, 255 appears as FF.
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), rows.get("序列号"));
        assertEquals("CN=zhangsan@" + Host.DEVICE_ID, rows.get("主题"));
        assertEquals("CN=IMS Stand-in Root CA,O=stubs", rows.get("颁发者"));
        assertEquals(format.format(cert.getNotBefore()), rows.get("有效期起始"));
        assertEquals(format.format(cert.getNotAfter()), rows.get("有效期截止"));
        // Only the suffix is checked, ignoring case, so any RSA signature algorithm name ending
        // that way passes.
        assertTrue(rows.get("签名算法").toUpperCase().endsWith("WITHRSA"));
        assertEquals("digitalSignature", rows.get("密钥用途"));
        assertEquals("有效", rows.get("证书状态"));
    }

    @Test
    public void statusAnswerAfterLeavingTheDetailsIsDropped() {
        MainActivity main = register("zhangsan");
        // The details screen is left while its certificate status request is still unanswered.
        leaveBeforeTheAnswers(() -> {
            click(main, R.id.main_bookinfo_icon);
            return next(main);
        });
    }

    @Test
    public void exportWritesTheCertificateToTheChosenFolder() throws Exception {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_bookout);
        Activity export = next(main);
        click(export, R.id.export_button);
        // Exporting before a path is chosen sets an error on the path field instead of writing a
        // file.
        assertEquals("请选择路径", ((TextView) export.findViewById(R.id.export_path)).getError().toString());
        click(export, R.id.browser);
        Activity browser = next(export);
        String folder = text(browser, R.id.mPath);
        click(browser, R.id.fileok);
        host.back(browser);
        // The browser's current folder counts as the choice, and the export path becomes that
        // folder with /cert.cer appended.
        assertEquals(folder + "/cert.cer", text(export, R.id.export_path));
        click(export, R.id.export_button);
        assertEquals("导出证书成功...", toast());
        try (FileInputStream in = new FileInputStream(new File(folder, "cert.cer"))) {
            // Certificate equality compares encoded forms, so this checks that the file holds
            // exactly the stored certificate.
            assertEquals(new InfosecCert().getCert("cert1"), CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    @Test
    public void providerGivesTheCertificateToOtherApps() throws Exception {
        MainActivity main = register("zhangsan");
        X509Certificate cert = new InfosecCert().getCert("cert1");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try (Cursor row = main.getContentResolver().query(QUERY, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            String notBefore = row.getString(row.getColumnIndex("NOTBEFORE"));
            String notAfter = row.getString(row.getColumnIndex("NOTAFTER"));
            assertEquals(format.format(cert.getNotBefore()), notBefore);
            assertEquals(format.format(cert.getNotAfter()), notAfter);
            // Parsing both strings back also checks that the provider uses this pattern and gives
            // a start before the end.
            assertTrue(format.parse(notBefore).before(format.parse(notAfter)));
            assertEquals("2048", row.getString(row.getColumnIndex("KEY_LENGTH")));
            // The public key is expected as unwrapped Base64 of its encoded form.
            assertEquals(Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP),
                    row.getString(row.getColumnIndex("PUBLICKEY")));
        }
        try (Cursor row = main.getContentResolver().query(CERT, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The first column holds Base64 of the whole encoded certificate.
            assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(
                    new java.io.ByteArrayInputStream(Base64.decode(row.getString(0), Base64.DEFAULT))));
        }
    }
}
