/*
 * Process-wide singleton behind the file-signing screen: getInstance builds it once from the first
 * caller, and release clears the static field so the next call builds anew. History reads and
 * record inserts go to the SQL file store. Hashing streams the file through MD5 and converts the
 * digest with AppUtils.toHex.
 */
package cn.com.brivotia.mobilecert.sign.filesign;

import android.content.Context;
import android.database.Cursor;

import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.model.FileRecordStore;
import cn.com.brivotia.mobilecert.model.entity.FileRecord;
import cn.com.brivotia.mobilecert.model.data.SqlFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileSignPresenterImpl implements FileSignPresenter {
    private static FileSignPresenterImpl instance;

    private Context context;
    private FileSignView view;

    private FileRecordStore store;

    private InfosecSign signer;

    private FileSignPresenterImpl(final Context context, final FileSignView view) {
        this.context = context;
        this.view = view;

        signer = new InfosecSign();

        store = SqlFileStore.getInstance(context);
    }

    public static FileSignPresenterImpl getInstance(final Context context,
                                                    final FileSignView view) {
        if (instance == null) {
            instance = new FileSignPresenterImpl(context, view);
        }
        return instance;
    }

    @Override
    public Cursor queryHistory() {
        return store.queryAll();
    }

    @Override
    public String computeFileMd5(File file) {
        try {
            InputStream inputStream = new FileInputStream(file);
            byte[] data = new byte[1024];
            int read;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads 1024-byte chunks, so large files need no full buffer; read returns -1 at the
            // end, which stops the loop, and an empty file gives the MD5 of no bytes.
            while ((read = inputStream.read(data)) > 0) {
                digest.update(data, 0, read);
            }
            inputStream.close();
            return AppUtils.toHex(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            // Reached for a missing or unreadable file or a missing MD5 provider; the method then
            // returns null, which callers treat as failure.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean saveSignRecord(File selectedFile, String signText) {
        // a file that can no longer be read has no hash to record
        String hash = computeFileMd5(selectedFile);
        // Inserts nothing and returns false when hashing fails. Otherwise the record holds the
        // name, the path, a signed flag of true, the current epoch milliseconds as a string that
        // the history list parses, the signature and the hash, and the insert's own result is
        // returned.
        return hash != null && store.insert(new FileRecord(0, selectedFile.getName(),
                selectedFile.getPath(), true, String.valueOf(System
                .currentTimeMillis()), signText, hash));

    }

    @Override
    public void release() {
        // Clearing the static field makes the next getInstance create a presenter for the new
        // screen.
        instance = null;

        context = null;
        view = null;

        signer = null;
    }
}
