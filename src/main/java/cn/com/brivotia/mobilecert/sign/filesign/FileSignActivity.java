/*
 * Shows the history of signed files and drives file signing. A picked or passed-in file is hashed
 * to an MD5 hex string and sent to SignConfirmActivity with the password; when a non-empty
 * signature comes back, the presenter stores a record. selectedFile carries the file between the
 * two activity results and across recreation through the saved state. The list is filled once on
 * the main thread, then kept current by a loader whose cursor reloads when the sync signal URI is
 * notified.
 */
package cn.com.brivotia.mobilecert.sign.filesign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.SyncSignalUris;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.sign.signconfirm.SignConfirmActivity;

import java.io.File;

public class FileSignActivity extends BaseActivity implements FileSignView {
    /**
     * Shared singleton presenter; the adapter, the loader and file hashing all use it, and it is
     * released in onDestroy.
     */
    private FileSignPresenter signService;

    private HistoryAdapter historyAdapter;

    /**
     * The file between choosing and confirming: set before request 101 starts, read when its
     * result arrives, then cleared, and kept in saved state so it survives recreation.
     */
    private File selectedFile;

    private final class HistoryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Built for loader id 0 on the first initLoader; it queries through the same presenter
            // the activity holds.
            return new HistoryCursorLoader(FileSignActivity.this, signService);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Replaces the cursor from onCreate's direct query with each background result.
            historyAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    }

    private static final class HistoryCursorLoader extends CursorLoader {
        private FileSignPresenter service;
        private Loader.ForceLoadContentObserver observer;

        public HistoryCursorLoader(final Context context, final FileSignPresenter signService) {
            super(context);
            service = signService;
            // One observer per loader; a change on any cursor it watches forces a new load.
            observer = new ForceLoadContentObserver();
        }

        @Override
        public Cursor onLoadInBackground() {
            // Delegates to loadInBackground so both entry points query, fill and register the
            // cursor the same way.
            return loadInBackground();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = service.queryHistory();
            if (cursor != null) {
                // Ensure the cursor window is filled
                cursor.getCount();
                // With the observer and the notification URI both registered, a notifyChange on
                // SYNC_SIGNAL_URI triggers forceLoad and a fresh query.
                cursor.registerContentObserver(observer);
                cursor.setNotificationUri(getContext().getContentResolver(),
                        SyncSignalUris.SYNC_SIGNAL_URI);
            }
            return cursor;
        }

    }

    private final class HistoryAdapter extends CursorAdapter {
        public HistoryAdapter(final Context context, final Cursor cursor) {
            super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(final Context context, final Cursor cursor,
                      final ViewGroup parent) {
            return View.inflate(context, R.layout.view_file_item, null);
        }

        @Override
        public void bindView(final View view, final Context context,
                      final Cursor cursor) {
            TextView fileName = (TextView) view.findViewById(R.id.file_name);
            TextView signTime = (TextView) view.findViewById(R.id.sign_time);
            TextView signed = (TextView) view.findViewById(R.id.signed);

            String name = cursor.getString(cursor
                    .getColumnIndex("fileName"));
            fileName.setText(name);

            String time = cursor.getString(cursor
                    .getColumnIndex("signTime"));
            // signTime must be a decimal count of epoch milliseconds, as saveSignRecord writes it;
            // it is shown with weekday, date, year and time, with the month abbreviated.
            signTime.setText(DateUtils.formatDateTime(FileSignActivity.this,
                    Long.valueOf(time), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

            // Only the value 1 counts as signed; 0 or any other value shows the pending label in
            // yellow.
            boolean signedRecord = cursor.getInt(cursor
                    .getColumnIndex("signed")) == 1;
            if (signedRecord) {
                signed.setTextColor(Color.GREEN);
                signed.setText("已签署");
            } else {
                signed.setTextColor(Color.YELLOW);
                signed.setText("待签署");
            }
        }
    }

    private final class OpenFileClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btn_openfile:
                    // Lets the user pick content of any type; the result returns to
                    // onActivityResult under request code 100.
                    Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                    it.setType("*/*");
                    startActivityForResult(it, 100);
                    break;
            }
        }

    }

    @Override
    public void setTitleFromResource(final int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.view_action_bar);

            TextView title = (TextView) actionBar.getCustomView()
                    .findViewById(R.id.action_title);
            title.setText(getString(resId));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 100 is the picker's result and 101 the confirmation's; a cancelled result of either
        // is ignored, and a cancelled confirmation leaves selectedFile set.
        if (requestCode == 100
                && resultCode == Activity.RESULT_OK) {
            // Turns the returned content URI into a filesystem path; content with no such path
            // gives an empty result and ends here.
            String filePath = AppUtils.getFilePath(this, data.getData());
            if (TextUtils.isEmpty(filePath)) {
                // the picked document is no file that can be read here
                Dialogs.showToastText(this, "签名失败!");
                return;
            }
            selectedFile = new File(filePath);
            Intent it = new Intent(this, SignConfirmActivity.class);
            it.putExtra("passWord", getIntent().getStringExtra("passWord"));
            // The MD5 hex of the file's bytes is what gets signed; it is null if the file cannot
            // be read.
            it.putExtra("sign_data", signService.computeFileMd5(selectedFile));
            startActivityForResult(it, 101);
        } else if (requestCode == 101
                && resultCode == Activity.RESULT_OK) {
            // SignConfirmActivity returns the signature under signText; an empty or missing one
            // counts as failure.
            String signText = data.getStringExtra("signText");
            if (TextUtils.isEmpty(signText)) {
                Dialogs.showToastText(this, "签名失败!");
            } else {
                Dialogs.showToastText(this, "签名成功!");
                // The toast shows before saving; saveSignRecord hashes the file again and adds
                // nothing when the file can no longer be read.
                signService.saveSignRecord(selectedFile, signText);
            }
            // Cleared after either outcome so a later result cannot reuse this file.
            selectedFile = null;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_sign);
        setTitleFromResource(R.string.file_sign);

        signService = FileSignPresenterImpl.getInstance(this, this);
        ListView historyListView = (ListView) findViewById(R.id.history_list);
        Button openFileButton = (Button) findViewById(R.id.btn_openfile);

        // The first cursor comes from a direct query on the main thread so the list shows at once;
        // the loader then swaps in its own.
        historyAdapter = new HistoryAdapter(this, signService.queryHistory());
        historyListView.setAdapter(historyAdapter);
        // Loader id 0; on recreation initLoader reuses the existing loader and delivers its cursor
        // again.
        getSupportLoaderManager().initLoader(0, null, new HistoryLoaderCallbacks());

        openFileButton.setOnClickListener(new OpenFileClickListener());

        // A file path passed in by the caller goes straight to sign confirmation, once: a screen
        // made anew keeps the file that it was signing
        String signFilePath = getIntent().getStringExtra("filePath");
        if (savedInstanceState != null) {
            // A missing key gives null, so selectedFile stays null.
            String keptPath = savedInstanceState.getString("selectedFile");
            selectedFile = keptPath == null ? null : new File(keptPath);
        } else if (!TextUtils.isEmpty(signFilePath)) {
            selectedFile = new File(signFilePath);
            Intent it = new Intent(this, SignConfirmActivity.class);
            it.putExtra("passWord", getIntent().getStringExtra("passWord"));
            it.putExtra("sign_data", signService.computeFileMd5(selectedFile));
            startActivityForResult(it, 101);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedFile != null) {
            // Only the path is saved, and onCreate rebuilds the File from it; with no selected
            // file no key is written.
            outState.putString("selectedFile", selectedFile.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        signService.release();
    }
}
