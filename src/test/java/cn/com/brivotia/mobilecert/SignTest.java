/*
 * Exercises signing and verification through the screens: QR logins typed into the scanner screen,
 * and signatures made in each mode on the sign screen and checked on the verify screen. It also
 * covers file signing with its history, and signing on request from another app or a browser link.
 * Helpers select a spinner position, fill the fields and read the result or the toast. Tests that
 * end the app expect Exited from AppTest's exit trap, and most run after register so that a
 * certificate exists.
 */
package cn.com.brivotia.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.main.MainActivity;
import cn.com.brivotia.mobilecert.sign.filesign.FileSignActivity;
import cn.com.brivotia.mobilecert.sign.signconfirm.SignConfirmActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/** Signing data, files, QR logins and requests from other apps, and verifying signatures. */
public class SignTest extends AppTest {

    @Test
    public void qrCodeLogsIn() {
        MainActivity main = register("zhangsan");
        // Three fields separated by | log in. With only two, the failure toast is already there
        // without any wait, so it is shown before any answer arrives.
        scan(main, "biz|random-1|20261215");
        awaitToast("二维码登录成功!");
        scan(main, "biz|random-2");
        assertEquals("二维码登录失败:无效的参数", toast());
    }

    @Test
    public void qrLoginAnswerAfterLeavingTheMainScreenIsDropped() {
        MainActivity main = register("zhangsan");
        leaveBeforeTheAnswers(() -> {
            // Returning main makes leaveBeforeTheAnswers finish the main screen itself while the
            // QR login request is outstanding.
            scan(main, "biz|random-1|20261215");
            return main;
        });
    }

    /** Types text into the scanner stand-in that the main screen's QR image opens. */
    private void scan(MainActivity main, String text) {
        click(main, R.id.main_erweima_img);
        Activity scanner = next(main);
        // The scanner screen's first content child is a form whose first child is the text field
        // and whose second is the submit button; the helper depends on that order.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(text);
        form.getChildAt(1).performClick();
        host.back(scanner);
    }

    @Test
    public void signaturesMadeInEachModeVerify() throws Exception {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_digsign);
        Activity digSign = next(main);
        // One signature per spinner position, all over the same text.
        String attached = sign(digSign, 0, "hello");
        String detached = sign(digSign, 1, "hello");
        String raw = sign(digSign, 2, "hello");
        click(digSign, R.id.btn_reset);
        assertEquals("", text(digSign, R.id.sign_data) + text(digSign, R.id.sign_result));
        host.back(digSign);

        // The stored certificate is written to a file so that the position-0 verification below
        // can be given its path.
        File cert = new File(main.getFilesDir(), "cert.cer");
        Files.write(cert.toPath(), new InfosecCert().getCert("cert1").getEncoded());
        click(main, R.id.main_verify);
        Activity verify = next(main);
        // The verify screen's positions differ from the sign screen's. Position 0 takes the
        // position-2 signature with the text and the certificate file, position 1 takes the
        // detached one with the text only, and position 2 takes the attached one alone.
        assertEquals("签名验证成功!", verify(verify, 0, raw, "hello", cert.getPath()));
        assertEquals("签名验证成功!", verify(verify, 1, detached, "hello", null));
        assertEquals("签名验证成功!", verify(verify, 2, attached, null, null));
        // Changing the text's last letter makes verification answer 999999 instead of the success
        // message, in both the detached and the certificate-file cases.
        assertEquals("999999", verify(verify, 1, detached, "hellO", null));
        assertEquals("999999", verify(verify, 0, raw, "hellO", cert.getPath()));
    }

    @Test
    public void verifyingWithAMissingCertificateFileAnswersOnce() {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_verify);
        Activity verify = next(main);
        String missing = new File(main.getFilesDir(), "none.cer").getPath();
        assertTrue(verify(verify, 0, "MIIB", "hello", missing).contains(missing));
        assertTrue(Host.awaitRequests());
        // verify cleared the toasts before clicking, so a count of one after all requests finish
        // means the failure was shown once and not repeated by a later answer.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void verificationAnswerAfterLeavingIsDropped() {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_verify);
        Activity verify = next(main);
        // Position 2 needs only the signature data, so no text or certificate path is filled in.
        select(verify, 2);
        type(verify, R.id.sign_data, "MIIB");
        leaveBeforeTheAnswers(() -> {
            click(verify, R.id.btn_verify);
            return verify;
        });
    }

    private static void select(Activity screen, int position) {
        ((Spinner) screen.findViewById(R.id.sign_mode_spinner)).setSelection(position);
        // Idling the main looper lets the new selection be handled before the fields are used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String sign(Activity digSign, int mode, String text) {
        select(digSign, mode);
        type(digSign, R.id.sign_data, text);
        // On the sign screen the btn_verify id is the sign button, and the result is read right
        // after the click, with no wait.
        click(digSign, R.id.btn_verify);
        String signature = text(digSign, R.id.sign_result);
        assertTrue(signature.length() > 100);
        return signature;
    }

    private static String verify(Activity verify, int mode, String signature, String text, String certPath) {
        select(verify, mode);
        type(verify, R.id.sign_data, signature);
        type(verify, R.id.sign_plaintext, text);
        // A null path gives empty text, since a TextView shows null as an empty string.
        type(verify, R.id.sign_certpath, certPath);
        // Clearing the toasts first makes the await below stop only on the answer to this click.
        ShadowToast.reset();
        click(verify, R.id.btn_verify);
        assertTrue(Host.await(() -> toast() != null));
        return toast();
    }

    @Test
    public void signedFileJoinsTheHistory() throws Exception {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_filesign);
        Activity fileSign = next(main);
        ListView history = fileSign.findViewById(R.id.history_list);
        assertEquals(0, history.getAdapter().getCount());
        File file = new File(fileSign.getFilesDir(), "contract.txt");
        Files.write(file.toPath(), "合同".getBytes(StandardCharsets.UTF_8));
        click(fileSign, R.id.btn_openfile);
        Intent pick = shadowOf(fileSign).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The file's Uri comes back as the picker's result, the way a chosen document would.
        shadowOf(fileSign).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Activity confirm = next(fileSign);
        // The confirm screen receives the file's sign data as 32 upper-case hex characters.
        assertTrue(confirm.getIntent().getStringExtra("sign_data").matches("[0-9A-F]{32}"));
        click(confirm, R.id.confirm);
        host.back(confirm);
        assertEquals("签名成功!", toast());
        // The history updates later, so its count is awaited.
        assertTrue(Host.await(() -> history.getAdapter().getCount() == 1));
        assertEquals("contract.txt", text(fileSign, R.id.file_name));
        assertEquals("已签署", text(fileSign, R.id.signed));
    }

    @Test
    public void pickedDocumentWithoutAFileIsNotSigned() {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_filesign);
        Activity fileSign = next(main);
        click(fileSign, R.id.btn_openfile);
        Intent pick = shadowOf(fileSign).getNextStartedActivity();
        // A content Uri from an unknown provider gives no file path, so the app shows the failure
        // toast and opens no confirm screen.
        shadowOf(fileSign).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://drive.example/doc/1")));
        assertEquals("签名失败!", toast());
        assertNull(shadowOf(fileSign).getNextStartedActivity());
    }

    @Test
    public void fileGivenByPathIsSignedOnceAcrossATurnOfTheScreen() throws Exception {
        MainActivity main = register("zhangsan");
        File file = new File(main.getFilesDir(), "contract.txt");
        Files.write(file.toPath(), "合同".getBytes(StandardCharsets.UTF_8));
        Activity fileSign = host.launch(FileSignActivity.class,
                new Intent().putExtra("filePath", file.getPath()).putExtra("passWord", GESTURE));
        Activity confirm = next(fileSign);
        // Recreating the file screen, as a turn of the screen does, must not start a second
        // confirm screen for the same path; the history is then read from the new instance.
        Activity turned = host.recreate(fileSign);
        assertNull(shadowOf(turned).getNextStartedActivity());
        click(confirm, R.id.confirm);
        host.back(confirm);
        ListView history = turned.findViewById(R.id.history_list);
        assertTrue(Host.await(() -> history.getAdapter().getCount() == 1));
        assertEquals("contract.txt", text(turned, R.id.file_name));
    }

    @Test
    public void pickedDocumentsWithoutAPathGiveAnEmptyOne() {
        Context app = RuntimeEnvironment.getApplication();
        // the platform's document providers that a file picker hands documents from
        for (String authority : new String[]{"com.android.providers.media.documents", "com.android.providers.downloads.documents"}) {
            // Registering each provider with the DocumentsContract.PROVIDER_INTERFACE filter is
            // what lets DocumentsContract treat these Uris as document Uris.
            ComponentName name = new ComponentName(app.getPackageName(), authority);
            ProviderInfo provider = shadowOf(app.getPackageManager()).addProviderIfNotPresent(name);
            provider.authority = authority;
            shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
            shadowOf(app.getPackageManager()).addIntentFilterForProvider(name, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        // For both authorities the document resolves to no file here, and getFilePath answers an
        // empty string rather than null.
        assertEquals("", AppUtils.getFilePath(app, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "document:12")));
        assertEquals("", AppUtils.getFilePath(app, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")));
    }

    @Test
    public void otherAppGetsASignatureAfterTheGesture() throws Exception {
        register("zhangsan");
        Activity confirm = host.launch(SignConfirmActivity.class,
                new Intent("cn.com.brivotia.mobilecert.sign").putExtra("sign_data", "订单123"));
        Activity login = next(confirm);
        draw(login, 0, 1, 2, 5);
        host.back(login);
        // Confirming sets the result and then ends the app, so the exit is caught and the result
        // is read afterwards from the shadow.
        assertThrows(Exited.class, () -> click(confirm, R.id.confirm));
        Intent result = shadowOf(confirm).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("zhangsan", result.getStringExtra("userName"));
        // signText is Base64 of CMS signed data that carries the content itself, which is compared
        // as UTF-8.
        CMSSignedData signed = new CMSSignedData(android.util.Base64.decode(result.getStringExtra("signText"), android.util.Base64.DEFAULT));
        assertEquals("订单123", new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void signingWithoutACertificateQuits() {
        // Without register no certificate exists, so launching the confirm screen exits at once.
        assertThrows(Exited.class, () -> host.launch(SignConfirmActivity.class,
                new Intent("cn.com.brivotia.mobilecert.sign").putExtra("sign_data", "订单123")));
    }

    @Test
    public void browserRequestIsSignedAndUploaded() {
        register("zhangsan");
        Activity confirm = host.launch(SignConfirmActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mobilecert://sign?plainText=hello&business=biz01&random=r123")));
        assertEquals("hello", text(confirm, R.id.tv_msg));
        Activity login = next(confirm);
        draw(login, 0, 1, 2, 5);
        host.back(login);
        click(confirm, R.id.confirm);
        // The upload answers later and the app then exits, so awaiting a condition that never
        // holds runs until that exit.
        assertThrows(Exited.class, () -> Host.await(() -> false));
        assertEquals("浏览器签名成功", toast());
    }

    @Test
    public void browserRequestWithoutItsDataQuits() {
        register("zhangsan");
        // Without the random parameter the screen exits during launch, after showing the failure
        // toast.
        assertThrows(Exited.class, () -> host.launch(SignConfirmActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mobilecert://sign?plainText=hello&business=biz01"))));
        assertEquals("浏览器签名失败,没有获取到业务数据.", toast());
    }
}
