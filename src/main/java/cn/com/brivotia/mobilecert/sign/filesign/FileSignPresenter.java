/*
 * Operations the file-signing screen needs: list signed files, hash a file to MD5 hex, store a
 * signature record, and release.
 */
package cn.com.brivotia.mobilecert.sign.filesign;

import android.database.Cursor;

import cn.com.brivotia.mobilecert.mvp.Releasable;

import java.io.File;

public interface FileSignPresenter extends Releasable {

    Cursor queryHistory();

    String computeFileMd5(File selectedFile);

    boolean saveSignRecord(File selectedFile, String signText);

}
