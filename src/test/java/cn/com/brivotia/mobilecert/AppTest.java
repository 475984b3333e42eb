/*
 * Base for the app's Robolectric tests: each test gets a fresh Host, and System.exit throws Exited
 * for the length of the test. The helpers act on screens by view id, draw gestures with made-up
 * touch events, read toasts and use Host.await to wait for answers that arrive later. register
 * chains them into the full first-run flow that the other test classes start from.
 */
package cn.com.brivotia.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.custom.ui.LockPatternView;
import cn.com.brivotia.mobilecert.main.MainActivity;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/**
 * Runs the app from its start in the host, with the server stand-ins, and acts on its screens as
 * a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The gesture 0-1-2-5 as patternToString gives it. */
    protected static final String GESTURE = "\0\1\2\5";
    protected static final String UNLOCK_CODE = "1234";

    protected Host host;

    @Before
    public void openHost() throws Exception {
        // The trap is installed before the Host is built, so an exit during startup is caught too.
        trapExit();
        host = new Host();
    }

    /** System.exit throws Exited instead of ending the test run. */
    @SuppressWarnings("removal")
    private static void trapExit() {
        System.setSecurityManager(new ExitTrap());
    }

    /** What System.exit throws in the tests. */
    protected static final class Exited extends SecurityException {
        Exited(int status) {
            super("System.exit(" + status + ")");
        }
    }

    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        /**
         * Empty, so every permission other than exit passes unchecked.
         */
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // Throwing here makes System.exit end with this exception in the calling thread, which
            // tests catch with assertThrows.
            throw new Exited(status);
        }
    }

    @After
    @SuppressWarnings("removal")
    public void closeHost() {
        host.close();
        // Removed only after the host closes, so an exit during close is still caught.
        System.setSecurityManager(null);
    }

    /** Draws the cells (row * 3 + column) on the screen's gesture grid with one finger. */
    protected static void draw(Activity screen, int... cells) {
        draw((LockPatternView) screen.findViewById(R.id.lock_pattern), cells);
    }

    /**
     * Needs at least one cell, since the lift is sent at the last one, and a laid-out grid, since
     * the points come from its size. All events share one time, so the gesture is a press, a move
     * straight to each later centre, and a lift.
     */
    protected static void draw(LockPatternView grid, int... cells) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(touch(grid, time, action, cells[i]));
        }
        grid.dispatchTouchEvent(touch(grid, time, MotionEvent.ACTION_UP, cells[cells.length - 1]));
    }

    private static MotionEvent touch(LockPatternView grid, long time, int action, int cell) {
        // Cell 5 on a 300 by 300 grid is column 2, row 1, which gives (250, 150). That is the
        // exact centre, so LockPatternView's distance check always passes.
        float x = grid.getWidth() / 3f * (cell % 3 + 0.5f);
        float y = grid.getHeight() / 3f * (cell / 3 + 0.5f);
        return MotionEvent.obtain(time, time, action, x, y, 0);
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void click(Activity screen, int id) {
        // performClick returns false when the view has no click listener, so this also fails on a
        // button that does nothing.
        assertTrue(screen.findViewById(id).performClick());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void awaitToast(String text) {
        // If Host.await gives up, the failure message shows the last toast that was seen.
        assertTrue("toast " + text + ", last: " + toast(), Host.await(() -> text.equals(toast())));
    }

    /**
     * Runs act, which gives the screen that it sends requests from, and leaves that screen before
     * their answers come (the server stand-ins hold them back meanwhile); they then find it gone.
     */
    protected void leaveBeforeTheAnswers(Supplier<Activity> act) {
        host.holdingAnswers(() -> {
            Activity screen = act.get();
            screen.finish();
            host.back(screen);
        });
        // The calling tests check only that this returns true after the screen has been left.
        assertTrue(Host.awaitRequests());
    }

    /** The screen that screen starts next, waiting for it (network answers come first). */
    protected Activity next(Activity screen) {
        // Waits only until a start has been recorded, then takes the new screen through host.next.
        assertTrue("nothing started from " + screen, Host.await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        return host.next(screen);
    }

    /**
     * Registers user from the start, sets the gesture 0-1-2-5 and the unlock code 1234, and waits
     * on the main screen for the certificate it applies for.
     */
    protected MainActivity register(String user) {
        Activity registe = host.start();
        type(registe, R.id.et_user_name, user);
        click(registe, R.id.tv_login);
        Activity setPwd = next(registe);
        draw(setPwd, 0, 1, 2, 5);
        draw(setPwd, 0, 1, 2, 5);
        host.back(setPwd);
        // Each later step is taken from what registe starts, not from the screen just closed, so
        // the register screen opens the code screen and then the main screen.
        Activity setCode = next(registe);
        type(setCode, R.id.et_first_unlock_code, UNLOCK_CODE);
        type(setCode, R.id.et_second_unlock_code, UNLOCK_CODE);
        click(setCode, R.id.bt_ok);
        host.back(setCode);
        MainActivity main = (MainActivity) next(registe);
        // The main screen receives the gesture, in patternToString form, as its passWord extra.
        assertEquals(GESTURE, main.getIntent().getStringExtra("passWord"));
        // The label is awaited until it shows 证书更新; mainScreenWithoutAPasswordHasNoCertificate
        // sees 证书申请 when there is no certificate.
        assertTrue(Host.await(() -> "证书更新".equals(text(main, R.id.main_tet_download))));
        return main;
    }
}
