/*
 * Contract for storing file sign records and reading all of them back as a cursor.
 */
package cn.com.brivotia.mobilecert.model;

import android.database.Cursor;

import cn.com.brivotia.mobilecert.model.entity.FileRecord;

public interface FileRecordStore {

    public Cursor queryAll();

    public boolean insert(FileRecord fileRecord);

}
