/*
 * Runs the app's screens inside Robolectric the way Android would, over stub IMS and update
 * servers it starts on construction. running holds each activity controller; callers and requests
 * record which screen started each screen and with what intent; hidden holds the screens that are
 * paused and stopped behind another. next, back, recreate and end keep these four in step.
 * newProcess resets the app's statics and stops pending requests, so that restart behaves like a
 * cold start. await and awaitRequests spin the main looper while network answers come in from
 * other threads, and close ends the screens and stops both servers.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.volley.RequestQueue;

import cn.com.brivotia.mobile.android.net.RequestManager;
import cn.com.brivotia.mobilecert.AppPrefs;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;
import cn.com.brivotia.mobilecert.model.data.SqlFileStore;
import cn.com.brivotia.mobilecert.model.data.VolleyRequester;
import cn.com.brivotia.mobilecert.splash.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ims.ImsServer;
import stubs.update.UpdateServer;

/**
 * The app's host here: inside a Robolectric test, it starts the server stand-ins, points the app
 * at them (ims.host), gives the device an id, and runs screens as Android would: it creates the
 * activity each screen starts, and hands a finished screen's result back to the one that asked.
 */
public final class Host {

    public static final String DEVICE_ID = "860000000000001";

    public final ImsServer ims;
    public final UpdateServer update;
    /**
     * Every controller launched, in launch order. endAll walks it backwards, and controller looks
     * screens up here, throwing for an activity this host did not launch.
     */
    private final List<ActivityController<?>> running = new ArrayList<>();
    /**
     * Keyed by the started screen; back uses it to find where a result goes, and recreate repoints
     * its values.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * The intent each screen was started with, passed back with the result as the request it
     * answers.
     */
    private final Map<Activity, Intent> requests = new HashMap<>();
    /**
     * The add and remove results of this set make sure pause/stop and restart/resume each run only
     * once per hide.
     */
    private final Set<Activity> hidden = new HashSet<>();

    public Host() throws Exception {
        // Statics are reset before the servers start, so nothing left in the shared class loader
        // by an earlier test reaches the new app.
        newProcess();
        ims = ImsServer.start();
        update = UpdateServer.start();
        System.setProperty("ims.host", ims.host());
        Application app = RuntimeEnvironment.getApplication();
        // Reading the device id needs this permission; the id then read is the fixed DEVICE_ID
        // that the tests compare against.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        // the app's process is in the foreground while its screens are shown
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Opens the app as the launcher does and returns the first screen after the splash. */
    public Activity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = launch(SplashActivity.class, launch);
        // the fade-in lasts 500 ms before the SDK starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // This is null when the splash started nothing, such as after a failed SDK start.
        return next(splash);
    }

    /** Quits the app as a new start would find it: its screens ended, its process made anew. */
    public Activity restart() {
        // Screens are ended first, so they tear down while the old statics are still in place.
        endAll();
        newProcess();
        return start();
    }

    /**
     * Robolectric keeps one class loader for many tests, so the app's process-wide statics would
     * outlive its process; they are set as a new process has them. The old process's requests
     * end with it: cancelled, they deliver no answer, and its queues stop.
     */
    private static void newProcess() {
        AppPrefs.preferences = null;
        AppPrefs.autoUpdate = true;
        AppPrefs.passwordVerified = false;
        AppPrefs.screenHeight = 0;
        AppPrefs.screenWidth = 0;
        try {
            // The queues are fetched before their static fields are nulled below; after that, the
            // old queues could no longer be reached to stop them.
            for (RequestQueue queue : queues()) {
                queue.cancelAll(request -> true);
                // stop ends the queue's cache and network dispatcher threads.
                queue.stop();
            }
            // Each row names a class and a static field it declares, and all of them are set to
            // null. A renamed field throws here, which is rethrown as IllegalStateException.
            Object[][] statics = {{SharedPrefStore.class, "instance"}, {SqlFileStore.class, "instance"},
                    {RequestManager.class, "instance"}, {VolleyRequester.class, "requestQueue"},
                    {Dialogs.class, "toast"}, {Dialogs.class, "progressDialog"}};
            for (Object[] named : statics) {
                Field field = ((Class<?>) named[0]).getDeclaredField((String) named[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's and the SDK's request queues, where made. */
    private static List<RequestQueue> queues() throws ReflectiveOperationException {
        Field volley = VolleyRequester.class.getDeclaredField("requestQueue");
        Field manager = RequestManager.class.getDeclaredField("instance");
        Field managerQueue = RequestManager.class.getDeclaredField("requestQueue");
        for (Field field : new Field[]{volley, manager, managerQueue}) {
            field.setAccessible(true);
        }
        List<RequestQueue> queues = new ArrayList<>();
        Object sdk = manager.get(null);
        // The SDK's queue can only be reached through its instance, so it is skipped while none
        // exists. Null queues are left out, so callers need not check for them.
        for (Object queue : new Object[]{volley.get(null), sdk == null ? null : managerQueue.get(sdk)}) {
            if (queue != null) {
                queues.add((RequestQueue) queue);
            }
        }
        return queues;
    }

    /** Runs act while the server stand-ins hold back their answers, as a slow network would. */
    public void holdingAnswers(Runnable act) {
        // The monitors are always taken in the order ims, then update; both are released when act
        // returns.
        synchronized (ims) {
            synchronized (update) {
                act.run();
            }
        }
    }

    /** Runs the main thread until every request sent is answered and its answer handed on. */
    public static boolean awaitRequests() {
        return await(() -> {
            try {
                // mCurrentRequests is Volley's private set of requests in flight; a request leaves
                // it only once it has finished.
                Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
                current.setAccessible(true);
                // queues() is read again on each round, since a queue may be created while this
                // waits.
                for (RequestQueue queue : queues()) {
                    Set<?> requests = (Set<?>) current.get(queue);
                    // Volley guards this set with its own monitor, so it is read under the same
                    // lock that its worker threads take.
                    synchronized (requests) {
                        if (!requests.isEmpty()) {
                            return false;
                        }
                    }
                }
                return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup drives the screen through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // Recording the controller here lets controller, end and endAll find the screen later.
        running.add(controller);
        return controller.setup().get();
    }

    /**
     * Creates the screen that from started last, which hides from, or ends it when it has
     * finished; null when it started none.
     */
    public Activity next(Activity from) {
        // getNextStartedActivity consumes the intent, so calling next again for the same start
        // returns null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // The starter is paused and stopped before the new screen is made.
        hide(from);
        try {
            // The class name comes from the intent's explicit component, so only explicit intents
            // are handled.
            Activity screen = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            callers.put(screen, from);
            requests.put(screen, intent);
            // A screen that finished before starting the next one is destroyed now, so back later
            // skips handing a result to it.
            if (from.isFinishing()) {
                end(from);
            }
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends a finished screen, hands its result to the screen that started it and shows that one
     * again.
     */
    public Activity back(Activity screen) {
        Activity caller = callers.get(screen);
        end(screen);
        // A destroyed caller gets no result. A finishing caller gets the result but stays hidden.
        if (caller != null && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(requests.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            // hidden.remove returns true only for a screen this host hid, so restart and resume
            // always follow an earlier pause and stop.
            if (!caller.isFinishing() && hidden.remove(caller)) {
                controller(caller).restart().resume();
            }
        }
        // Returns the caller even when it was destroyed, and null for a screen started by launch.
        return caller;
    }

    /** Turns the screen: Android makes it anew from the state it saved, as on a rotation. */
    public Activity recreate(Activity screen) {
        // Robolectric's recreate puts a new activity in the same controller. Screens whose caller
        // was the old instance now point at the new one, and a hidden state carries over to it.
        Activity made = controller(screen).recreate().get();
        callers.replaceAll((shown, caller) -> caller == screen ? made : caller);
        if (hidden.remove(screen)) {
            hidden.add(made);
        }
        return made;
    }

    public void end(Activity screen) {
        // Already destroyed screens are skipped, so calling end again does nothing. hide pauses
        // and stops the screen first, so destroy follows the lifecycle order.
        if (!screen.isDestroyed()) {
            hide(screen);
            controller(screen).destroy();
        }
    }

    private void endAll() {
        // Walking backwards ends the latest screen first, as a back stack unwinds; the controllers
        // stay in running.
        for (int i = running.size() - 1; i >= 0; i--) {
            end(running.get(i).get());
        }
    }

    private void hide(Activity screen) {
        if (!screen.isDestroyed() && hidden.add(screen)) {
            controller(screen).pause().stop();
        }
    }

    private ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> controller : running) {
            // Screens are matched by identity; after recreate, the controller returns the new
            // instance.
            if (controller.get() == screen) {
                return controller;
            }
        }
        throw new IllegalArgumentException(screen + " is not run by the host");
    }

    /**
     * Android reads a downloaded package's name and signer from the archive; Robolectric's package
     * manager parses no archive, so the host reads the JAR signature of the update stand-in's
     * package (a package of this app) and reports it for the file that a download saves at path.
     */
    public void knowUpdatePackageAt(File path) throws IOException {
        PackageInfo archive = new PackageInfo();
        // Reporting the app's own package name makes the download look like a package of this app.
        archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
        archive.signatures = updatePackageSigners();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(path.getPath(), archive);
    }

    /** Installs the app as signed by the signer of the update stand-in's package. */
    public void signAppLikeUpdatePackage() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The signatures of the installed package's info are replaced in place.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = updatePackageSigners();
    }

    private static Signature[] updatePackageSigners() throws IOException {
        // The resource is copied to a temp file because JarFile needs a file; the finally block
        // deletes it whether reading succeeds or not.
        File apk = File.createTempFile("update", ".apk");
        try (InputStream in = UpdateServer.class.getResourceAsStream("MobileCert.apk")) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The jar is opened with verification on. An entry's code signers are only known once the
        // entry has been read to its end, which is why readAllBytes is called.
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(manifest).readAllBytes();
            List<Signature> signers = new ArrayList<>();
            for (CodeSigner signer : manifest.getCodeSigners()) {
                try {
                    // Each signer contributes the first certificate in its path, the signer's own,
                    // encoded as the bytes of an Android Signature.
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                } catch (CertificateEncodingException e) {
                    throw new IOException(e);
                }
            }
            return signers.toArray(new Signature[0]);
        } finally {
            apk.delete();
        }
    }

    /** Runs the main thread until done holds (network answers arrive on it); false after 20 s. */
    public static boolean await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // idle runs the tasks queued on the main looper, including answers posted there from
            // network threads, before done is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The 10 ms sleep gives network threads time to run; within the 20 s limit that
                // makes at most about 2000 rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and false is returned just as on a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Ends every screen it runs and stops the stand-ins. */
    public void close() {
        endAll();
        ims.stop();
        update.stop();
        // Robolectric calls Application.onTerminate after each test, which Android never does;
        // the app's onTerminate quits the process.
        RuntimeEnvironment.application = null;
    }
}
