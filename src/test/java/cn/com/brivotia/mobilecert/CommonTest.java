/*
 * Covers behaviour shared across screens: the main screen's Base64 tool, the idle lock that asks
 * for the gesture again, and quitting on screen-off or when there is no certificate. It also
 * checks the round trip of a gesture through AppUtils with an unlock code, and colour and drawable
 * loading through AppCompatResources. Most tests go through AppTest.register first; the gesture
 * and resource tests use only the application context.
 */
package cn.com.brivotia.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.custom.ui.LockPatternView;
import cn.com.brivotia.mobilecert.main.MainActivity;
import cn.com.brivotia.mobilecert.user.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Base64, the idle lock, quitting, the gesture's stored form and the compat resources. */
public class CommonTest extends AppTest {

    @Test
    public void base64EncodesAndDecodes() {
        MainActivity main = register("zhangsan");
        // a finger scrolls the main screen down to the lower items before it taps one
        View item = main.findViewById(R.id.main_base64);
        ((ScrollView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).fullScroll(View.FOCUS_DOWN);
        // Running the main looper lets the scroll take effect before visibility is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // A true result means part of the item is on screen, so the tap below is one a user could
        // make.
        assertTrue(item.getGlobalVisibleRect(new Rect()));
        click(main, R.id.main_base64);
        Activity base64 = next(main);
        click(base64, R.id.btn_encode);
        // Encoding empty input sets an error on the input field instead of producing output.
        assertEquals("请输入原文", ((TextView) base64.findViewById(R.id.plain_text)).getError().toString());
        type(base64, R.id.plain_text, "证书 wallet");
        click(base64, R.id.btn_encode);
        // The expected text ends in a newline, so the comparison depends on the tool keeping that
        // line terminator.
        assertEquals("6K+B5LmmIHdhbGxldA==\n", text(base64, R.id.base64_text));
        // Clearing the plain text first shows that decoding reads only the Base64 field and fills
        // the plain field itself.
        type(base64, R.id.plain_text, "");
        click(base64, R.id.btn_decode);
        assertEquals("证书 wallet", text(base64, R.id.plain_text));
        type(base64, R.id.base64_text, "中文");
        click(base64, R.id.btn_decode);
        assertEquals("数据不是Base64格式", ((TextView) base64.findViewById(R.id.base64_text)).getError().toString());
    }

    @Test
    public void idleScreenAsksForTheGestureAgain() {
        register("zhangsan");
        // Once a user is registered, a restart opens the gesture screen rather than registration.
        Activity login = host.restart();
        draw(login, 0, 1, 2, 5);
        MainActivity main = (MainActivity) next(login);
        // what the idle timer runs once five minutes pass without a touch
        main.requireVerification();
        // Under this action the gesture screen returns its result to the caller instead of opening
        // a new screen, which the last assertion checks.
        login = next(main);
        assertTrue(login instanceof LoginActivity);
        assertEquals("cn.com.brivotia.mobilecert.verifypasswd", login.getIntent().getAction());
        draw(login, 0, 1, 2, 5);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(GESTURE, shadowOf(login).getResultIntent().getStringExtra("passWord"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void idleScreenWithoutACertificateQuits() {
        Activity registe = host.start();
        // On the register screen, before any certificate exists, requireVerification calls
        // System.exit, which throws Exited here.
        assertThrows(Exited.class, () -> ((BaseActivity) registe).requireVerification());
    }

    @Test
    public void screenOffQuits() {
        host.start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered only when the main looper runs, so the exit is expected from
        // idle, not from sendBroadcast.
        assertThrows(Exited.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void gestureComesBackFromTheStoredProductForItsUnlockCode() {
        LockPatternView grid = new LockPatternView(RuntimeEnvironment.getApplication());
        // Laying the grid out at 300 by 300 gives it a size, so the helper's touch points land on
        // cell centres.
        grid.layout(0, 0, 300, 300);
        List<LockPatternView.Cell> drawn = new ArrayList<>();
        grid.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() {
            }

            public void onPatternCleared() {
            }

            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                drawn.addAll(pattern);
            }
        });
        // This walks all nine cells; cell 8 shows as the octal escape \10 in the expected string.
        draw(grid, 6, 3, 0, 1, 2, 5, 8, 7, 4);
        String gesture = LockPatternView.patternToString(drawn);
        assertEquals("\6\3\0\1\2\5\10\7\4", gesture);
        for (String code : new String[]{"0000", "1234", "987654"}) {
            // Codes of four and six digits must each give back the exact gesture from its scaled
            // hash.
            assertEquals(gesture, AppUtils.divideToString(AppUtils.scaledHash(gesture, code), code));
        }
    }

    @Test
    public void compatResourcesLoadTheAppsColoursAndDrawables() {
        ColorStateList primary = AppCompatResources.getColorStateList(RuntimeEnvironment.getApplication(), R.color.primary);
        assertEquals(0xFF1565C0, primary.getDefaultColor());
        Drawable launcher = AppCompatResources.getDrawable(RuntimeEnvironment.getApplication(), R.drawable.ic_launcher);
        assertNotNull(launcher);
        // A positive intrinsic width shows that a real drawable was loaded.
        assertTrue(launcher.getIntrinsicWidth() > 0);
    }
}
