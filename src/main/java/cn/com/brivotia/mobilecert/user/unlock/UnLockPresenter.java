/*
 * Checks an unlock code and frees held references on release.
 */
package cn.com.brivotia.mobilecert.user.unlock;

import cn.com.brivotia.mobilecert.mvp.Releasable;

public interface UnLockPresenter extends Releasable {
    void unlock(String unLockCode);

    @Override
    void release();
}
