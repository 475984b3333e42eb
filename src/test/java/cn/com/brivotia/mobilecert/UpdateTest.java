/*
 * Drives the version check from the About screen and from the main screen, with the update stub
 * server answering. knowUpdatePackageAt tells the package manager what the file downloaded at a
 * path is, and signAppLikeUpdatePackage gives the installed app that package's signer. With both,
 * the app starts an install intent for the file; with only the first, it refuses the package.
 * Other tests cover answers that arrive after About is left, and a stub that reports the running
 * version as the latest.
 */
package cn.com.brivotia.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.main.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** Checking for a new version, from About and on the main screen, and installing it. */
public class UpdateTest extends AppTest {

    /**
     * The expected path is built in the public Downloads directory, where the download is saved.
     * It must equal the path given to knowUpdatePackageAt, because the package manager's archive
     * info is keyed by that path string.
     */
    private static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private Activity about() {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_about);
        Activity about = next(main);
        assertEquals("V 1.0.0.9", text(about, R.id.about_version_name));
        return about;
    }

    /**
     * The check's answer arrives off the main thread, so this waits for the latest alert dialog to
     * carry this exact offer. If it never does, the 20 s limit of await fails the assertion.
     */
    private static AlertDialog newVersionOfferOnAbout() {
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "发现新版本 V1.0.1.0，马上下载?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertInstalls(Activity screen, File apk) {
        // The current toast is the assertion message, so a failure shows what the app reported
        // instead of starting the install.
        assertTrue(toast(), Host.await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point straight at the downloaded file through a file URI.
        assertEquals(Uri.fromFile(apk), install.getData());
    }

    @Test
    public void aboutInstallsANewerVersionSignedLikeTheApp() throws Exception {
        Activity about = about();
        File apk = downloaded("app.apk");
        host.knowUpdatePackageAt(apk);
        host.signAppLikeUpdatePackage();
        click(about, R.id.btn_check_update);
        newVersionOfferOnAbout().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstalls(about, apk);
    }

    @Test
    public void aboutRefusesAPackageSignedOtherwise() throws Exception {
        Activity about = about();
        // Without signAppLikeUpdatePackage the installed app keeps its own signer, which the
        // downloaded package's signer does not match, so the check after the download fails.
        host.knowUpdatePackageAt(downloaded("app.apk"));
        click(about, R.id.btn_check_update);
        newVersionOfferOnAbout().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("安装包校验失败");
    }

    @Test
    public void versionAnswerAfterLeavingAboutIsDropped() {
        Activity about = about();
        leaveBeforeTheAnswers(() -> {
            click(about, R.id.btn_check_update);
            return about;
        });
    }

    @Test
    public void downloadEndingAfterLeavingAboutIsDropped() throws Exception {
        Activity about = about();
        host.knowUpdatePackageAt(downloaded("app.apk"));
        click(about, R.id.btn_check_update);
        AlertDialog offer = newVersionOfferOnAbout();
        leaveBeforeTheAnswers(() -> {
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper while answers are still held lets the click actually send the
            // download before the screen is left.
            shadowOf(Looper.getMainLooper()).idle();
            return about;
        });
        // The download still completes and is announced by a toast, even though the About screen
        // is gone.
        awaitToast("文件:app.apk已经下载成功!");
    }

    @Test
    public void aboutSaysWhenTheAppIsTheLatest() {
        Activity about = about();
        host.update.setLatest(9, "1.0.0.9", "");
        click(about, R.id.btn_check_update);
        awaitToast("当前版本为最新版......");
    }

    @Test
    public void mainScreenOffersTheNewVersion() throws Exception {
        File apk = downloaded("MobileCert.apk");
        // This setup is done before registering because the main screen runs its own version check
        // as soon as it shows.
        host.knowUpdatePackageAt(apk);
        host.signAppLikeUpdatePackage();
        MainActivity main = register("zhangsan");
        // The main screen's offer is a support-library AlertDialog, not an
        // android.app.AlertDialog. It is therefore searched for among all shown dialogs and
        // matched by its message text.
        assertTrue(Host.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog instanceof android.support.v7.app.AlertDialog && "发现新版本，马上下载?".equals(message(dialog)))));
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof android.support.v7.app.AlertDialog).findFirst().get();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstalls(main, apk);
    }

    private static String message(android.app.Dialog dialog) {
        // The message view is looked up by the platform id. A dialog without that view yields
        // null, which never equals the expected offer.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
