/*
 * Update actions a screen calls: check the server version, then download the package.
 */
package cn.com.brivotia.mobilecert.about;

import cn.com.brivotia.mobilecert.mvp.Releasable;

/**
 * 更新服务
 */
public interface UpdateService extends Releasable {
    void checkVersion();

    void downloadApk();
}
