/*
 * Verifies the old unlock code, compares the two new entries, and replaces the stored derived
 * value.
 */
package cn.com.brivotia.mobilecert.user.unlockcode;

import cn.com.brivotia.mobilecert.mvp.Releasable;

interface UnLockCodePresenter extends Releasable {
    boolean verifyCode(String oldCode);

    boolean codesMatch(String newCode, String repeatCode);

    boolean changeCode(String oldCode, String newCode);
}
