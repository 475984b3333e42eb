/*
 * Keeps file sign records in the SQLite table "file" of database "files.db", version 1, which the
 * inner helper creates on first open. One shared instance, bound to the first context passed,
 * serves all callers. insert writes one row and then always signals SyncSignalUris.SYNC_SIGNAL_URI
 * so observers can reload. queryAll hands back a cursor over every row.
 */
package cn.com.brivotia.mobilecert.model.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.brivotia.mobilecert.SyncSignalUris;
import cn.com.brivotia.mobilecert.model.FileRecordStore;
import cn.com.brivotia.mobilecert.model.entity.FileRecord;

public class SqlFileStore implements FileRecordStore {


    private static SqlFileStore instance;

    private SqlFileStore(Context context) {
        this.context = context;
        dbHelper = new DbHelper(context, "files.db", null, 1);
    }

    public static SqlFileStore getInstance(Context context) {
        if (instance == null) {
            instance = new SqlFileStore(context);
        }
        return instance;
    }

    private DbHelper dbHelper;
    private Context context;


    @Override
    public Cursor queryAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The caller owns the returned cursor and must close it.
        return db.query("file", null, null, null, null, null, null);
    }

    @Override
    public boolean insert(FileRecord fileRecord) {
        SQLiteDatabase db;
        ContentValues values = new ContentValues();
        values.put("fileName", fileRecord.getFileName());
        values.put("filePath", fileRecord.getFilePath());
        values.put("signTime", fileRecord.getSignTime());
        values.put("signText", fileRecord.getSignText());
        values.put("fileHash", fileRecord.getFileHash());
        // The boolean is stored as 1 or 0 in the integer column.
        values.put("signed", fileRecord.isSigned());

        db = dbHelper.getWritableDatabase();
        // filePath is UNIQUE, so a second record with the same path makes insert return -1, and
        // this method then returns false.
        long id = db.insert("file", null, values);
        boolean success = true;
        if (id == -1l) {
            success = false;
        }
        // The change signal goes out even when the insert failed.
        context.getContentResolver().notifyChange(SyncSignalUris.SYNC_SIGNAL_URI, null);
        db.close();
        return success;
    }

    private final class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The autoincrement _id column gives every row the key that cursor adapters require.
            db.execSQL("create table file(_id integer primary key autoincrement,fileName varchar(100),filePath varchar(100) UNIQUE,signTime varchar(100),signText TEXT,fileHash varchar(100),signed integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }


}
