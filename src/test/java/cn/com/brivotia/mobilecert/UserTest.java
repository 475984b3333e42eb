/*
 * Walks the user flows through the host: registering a name, drawing and confirming a gesture,
 * logging in with it, and unlocking with the unlock code after failed tries. It also covers
 * changing the unlock code and the gesture from the main screen. Gestures are drawn as lists of
 * cell indexes and come back as strings in the passWord extra. next advances to the screen just
 * started, back hands a finished screen's result to the screen that started it, and restart quits
 * the app. Tests restart to show what stays stored: after each change, only the current gesture
 * opens the main screen.
 */
package cn.com.brivotia.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.custom.ui.LockPatternView;
import cn.com.brivotia.mobilecert.main.MainActivity;
import cn.com.brivotia.mobilecert.user.login.LoginActivity;
import cn.com.brivotia.mobilecert.user.setpwd.SetPwdActivity;
import cn.com.brivotia.mobilecert.user.unlock.UnLockActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Registration, gesture password, login, unlock and the two password changes. */
public class UserTest extends AppTest {

    /**
     * The gesture drawn over cells 3, 4, 5 and 8, one char per cell. The octal escapes give chars
     * with codes 3, 4, 5 and 8, since octal 10 is 8.
     */
    private static final String NEW_GESTURE = "\3\4\5\10";

    @Test
    public void registrationRejectsEmptyAndUnknownNames() {
        Activity registe = host.start();
        click(registe, R.id.tv_login);
        // The empty name is refused at once with a toast, while the unknown name needs the
        // server's answer, hence awaitToast.
        assertEquals("用户名不能为空", toast());
        type(registe, R.id.et_user_name, "nobody");
        click(registe, R.id.tv_login);
        awaitToast("无此用户");
        // An unknown user stays on registration; no screen is started.
        assertNull(shadowOf(registe).getNextStartedActivity());
    }

    @Test
    public void registrationAnswerAfterLeavingIsDropped() {
        Activity registe = host.start();
        type(registe, R.id.et_user_name, "zhangsan");
        // The click sends the registration request while answers are held, so its answer reaches a
        // screen that has already been left.
        leaveBeforeTheAnswers(() -> {
            click(registe, R.id.tv_login);
            return registe;
        });
    }

    @Test
    public void gestureSetupNeedsFourCellsDrawnTwiceAlike() throws Exception {
        Activity registe = host.start();
        type(registe, R.id.et_user_name, "zhangsan");
        click(registe, R.id.tv_login);
        Activity setPwd = next(registe);
        assertTrue(setPwd instanceof SetPwdActivity);
        // Three cells are too few: the screen shows the too-short message and marks the pattern
        // wrong.
        draw(setPwd, 0, 1, 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_too_short), toast());
        assertEquals(LockPatternView.DisplayMode.Wrong, displayMode(setPwd));
        // The first four-cell pattern is kept. The different pattern that follows is refused as a
        // mismatch.
        draw(setPwd, 0, 1, 2, 5);
        draw(setPwd, 0, 3, 6, 7);
        assertEquals("两次密码不一致", toast());
        assertEquals(LockPatternView.DisplayMode.Wrong, displayMode(setPwd));
        // The mismatch left the first pattern in place, so drawing it again confirms it. The
        // screen then finishes with the gesture as its result.
        draw(setPwd, 0, 1, 2, 5);
        assertTrue(setPwd.isFinishing());
        assertEquals(GESTURE, shadowOf(setPwd).getResultIntent().getStringExtra("passWord"));
    }

    private static LockPatternView.DisplayMode displayMode(Activity screen) throws Exception {
        // displayMode is a private field of LockPatternView, read by reflection; renaming it
        // breaks this helper with NoSuchFieldException.
        Field mode = LockPatternView.class.getDeclaredField("displayMode");
        mode.setAccessible(true);
        return (LockPatternView.DisplayMode) mode.get(screen.findViewById(R.id.lock_pattern));
    }

    @Test
    public void loginChecksTheGesture() {
        register("zhangsan");
        Activity login = host.restart();
        assertTrue(login instanceof LoginActivity);
        // This pattern has four cells but is not the registered gesture.
        draw(login, 0, 1, 2, 4);
        assertEquals("密码错误,请重试", toast());
        draw(login, 0, 1, 2, 5);
        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        assertEquals(GESTURE, main.getIntent().getStringExtra("passWord"));
    }

    @Test
    public void unlockCodeSetsANewGestureAfterTheTriesRunOut() {
        register("zhangsan");
        Activity login = host.restart();
        // Five wrong patterns use up the tries, so the next restart opens the unlock screen
        // instead of login.
        for (int i = 0; i < 5; i++) {
            draw(login, 8, 7, 6, 3);
        }
        Activity unlock = host.restart();
        assertTrue(unlock instanceof UnLockActivity);
        // 9999 is refused here, while UNLOCK_CODE is accepted.
        type(unlock, R.id.unlock_code, "9999");
        click(unlock, R.id.unlock_unlock);
        assertEquals("解锁码不正确", toast());
        type(unlock, R.id.unlock_code, UNLOCK_CODE);
        click(unlock, R.id.unlock_unlock);
        // The unlock screen was started by the splash, so handing its result back returns to the
        // splash, which then starts login.
        Activity splash = host.back(unlock);
        login = next(splash);
        assertTrue(login instanceof LoginActivity);

        // forgotten gesture: the unlock code proves the user, then a new gesture replaces the old
        click(login, R.id.tv_foget_pwd);
        unlock = next(login);
        type(unlock, R.id.unlock_code, UNLOCK_CODE);
        click(unlock, R.id.unlock_unlock);
        host.back(unlock);
        // The unlock screen's result makes login start the gesture setup screen.
        Activity setPwd = next(login);
        draw(setPwd, 3, 4, 5, 8);
        draw(setPwd, 3, 4, 5, 8);
        // Handing the new gesture back makes login open the main screen with it as the passWord
        // extra.
        host.back(setPwd);
        assertEquals(NEW_GESTURE, next(login).getIntent().getStringExtra("passWord"));

        login = host.restart();
        // After a restart, the gesture registered first no longer logs in.
        draw(login, 0, 1, 2, 5);
        assertEquals("密码错误,请重试", toast());
        draw(login, 3, 4, 5, 8);
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void unlockCodeChanges() {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_changecode);
        Activity change = next(main);
        // A wrong original code is refused before the new codes are compared.
        type(change, R.id.et_ori_unlock_code, "1111");
        click(change, R.id.btn_confirm_change_pwd);
        assertEquals("请输入正确的原始解锁码", toast());
        type(change, R.id.et_ori_unlock_code, UNLOCK_CODE);
        type(change, R.id.et_new_unlock_code, "5678");
        type(change, R.id.et_repeat_unlock_code, "5679");
        click(change, R.id.btn_confirm_change_pwd);
        assertEquals("新解锁码与确认解锁码不一致！", toast());
        type(change, R.id.et_repeat_unlock_code, "5678");
        click(change, R.id.btn_confirm_change_pwd);
        assertEquals("设置新解锁码成功", toast());

        // After the change, UNLOCK_CODE is no longer the original; 5678 is.
        type(change, R.id.et_ori_unlock_code, UNLOCK_CODE);
        click(change, R.id.btn_confirm_change_pwd);
        assertEquals("请输入正确的原始解锁码", toast());
        type(change, R.id.et_ori_unlock_code, "5678");
        type(change, R.id.et_new_unlock_code, "4321");
        type(change, R.id.et_repeat_unlock_code, "4321");
        click(change, R.id.btn_confirm_change_pwd);
        assertEquals("设置新解锁码成功", toast());
    }

    @Test
    public void gestureChangeWithoutTheStoredUnlockValueKeepsTheOldGesture() {
        MainActivity main = register("zhangsan");
        // Removing the product preference takes away the stored value that the gesture change
        // needs.
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("product").commit();
        click(main, R.id.main_changegesture);
        Activity change = next(main);
        draw(change, 0, 1, 2, 5);
        draw(change, 3, 4, 5, 8);
        draw(change, 3, 4, 5, 8);
        // The change is reported as failed, and checkPIN on cert1 with the old gesture must still
        // give 10000.
        assertEquals("解锁码更新失败!", toast());
        assertEquals(10000, new InfosecCert().checkPIN("cert1", GESTURE));
    }

    @Test
    public void gestureChanges() {
        MainActivity main = register("zhangsan");
        click(main, R.id.main_changegesture);
        Activity change = next(main);
        // The change first asks for the current gesture.
        draw(change, 0, 1, 2, 4);
        assertEquals("密码错误,请重试", toast());
        draw(change, 0, 1, 2, 5);
        draw(change, 3, 4, 5, 8);
        draw(change, 3, 4, 5, 7);
        assertEquals("两次密码不一致", toast());
        draw(change, 3, 4, 5, 8);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_update_succeed), toast());
        host.back(change);
        // Handing the change screen's result back updates the passWord extra of the main screen's
        // intent.
        assertEquals(NEW_GESTURE, main.getIntent().getStringExtra("passWord"));

        // "product" now hides the new gesture under the same unlock code
        click(main, R.id.main_changecode);
        Activity code = next(main);
        type(code, R.id.et_ori_unlock_code, UNLOCK_CODE);
        type(code, R.id.et_new_unlock_code, UNLOCK_CODE);
        type(code, R.id.et_repeat_unlock_code, UNLOCK_CODE);
        click(code, R.id.btn_confirm_change_pwd);
        assertEquals("设置新解锁码成功", toast());
        // back on the main screen, whose update check has not answered yet, the app is quit
        host.back(code);

        Activity login = host.restart();
        // After the restart the old gesture is refused and the new one opens the main screen.
        draw(login, 0, 1, 2, 5);
        assertEquals("密码错误,请重试", toast());
        draw(login, 3, 4, 5, 8);
        assertTrue(next(login) instanceof MainActivity);
    }
}
