/*
 * Lets the user walk the directory tree under external storage and hand one writable directory
 * path back to the screen that started it. onCreate lists the storage root, and listDirectory
 * records the directory in currentDir and in the path label, then installs a fresh FileAdapter and
 * click listener over that directory's entries. Tapping a writable subdirectory re-enters
 * listDirectory one level down, and back walks up the parent chain until the root, where the
 * screen closes without a result. The OK button returns whatever the path label shows, so
 * pathView's text is the selection.
 */
package cn.com.brivotia.mobilecert.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;

import java.io.File;

public class FileBrowserActivity extends BaseActivity {

    /**
     * Directory now shown; onBackPressed reads it to find the parent, so listDirectory must have
     * set it before any back press.
     */
    private File currentDir;
    private TextView pathView;
    private ListView fileList;
    /**
     * Read once when the activity is built; onBackPressed compares currentDir's path to this exact
     * string, so the walk upward stops here rather than at the filesystem root.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Keeps the field and the path label in step; the label is what the OK button returns.
     */
    private void setCurrentDir(File newDir) {
        currentDir = newDir;
        pathView.setText(currentDir.getPath());

    }

    /**
     * Records path as current before the check below, then closes the screen with a toast if the
     * directory is missing or not writable. Otherwise it rebuilds both adapter and listener, so
     * list positions index into this directory's own listing.
     */
    private void listDirectory(final String path) {

        final File f = new File(path);
        setCurrentDir(f);
        if (!f.exists() || !f.canWrite()) {
            Dialogs.showToastText(FileBrowserActivity.this, "外置存储卡没有挂载.不能选择存储目录");
            finish();
            return;
        }
        pathView.setText(path);

        // The same array is held by the adapter and the click listener, so a tapped position maps
        // to the File drawn in that row.
        final File[] files = f.listFiles();

        FileAdapter adapter = new FileAdapter(files);
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files[position];
                // Writable directories are entered, writable plain files are ignored, and anything
                // read-only only raises a toast.
                if (file.canWrite()) {
                    if (file.isDirectory()) {
                        listDirectory(file.getPath());
                    }
                } else {
                    Dialogs.showToastText(FileBrowserActivity.this, "只读文件,不可写入");
                }

            }
        });

    }

    @Override
    public void setTitleFromResource(int titleId) {
        ActionBar bar = getSupportActionBar();
        if (null != bar) {
            // Setting the options replaces the bar's flags with custom view plus home-as-up, so
            // the title shown comes from the custom layout below.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);

            // Change the action bar title.
            bar.setCustomView(R.layout.view_action_bar);
            TextView title = (TextView) bar.getCustomView().findViewById(R.id.action_title);
            title.setText(this.getString(titleId));
        }
    }

    @Override
    public void onBackPressed() {
        File parentFile = currentDir.getParentFile();

        // At the storage root, back leaves the screen with no result set, so the caller receives
        // no path.
        if (currentDir.getPath().equals(rootPath)) {
            Dialogs.showToastText(FileBrowserActivity.this, "没有选择新的存储目录");
            finish();
            return;
        }
        // A null parent means there is nowhere higher to go, so back does nothing.
        if (null == parentFile)
            return;
        listDirectory(parentFile.getPath());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        setTitleFromResource(R.string.file_browser);
        pathView = (TextView) findViewById(R.id.mPath);

        fileList = (ListView) findViewById(R.id.filelist);

        // The root is listed before the buttons are wired; if it is unusable, listDirectory has
        // already called finish.
        listDirectory(rootPath);

        Button okButton = (Button) findViewById(R.id.fileok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Sends the label text under "filePath", which is the last directory listDirectory
                // entered.
                intent.putExtra("filePath", pathView.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.filecancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Backs the list with a fixed array: count and items come straight from it, and each position
     * doubles as the item id.
     */
    private final class FileAdapter extends BaseAdapter {

        private File[] files;

        public FileAdapter(File[] files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; its child views are cached
            // in a ViewHolder tag, so reused rows are only relabeled.
            if (convertView == null) {
                convertView = View.inflate(FileBrowserActivity.this, R.layout.view_file_row, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.filetext);
                holder.icon = (ImageView) convertView.findViewById(R.id.fileicon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            File file = files[position];
            holder.label.setText(file.getName());
            // Only the icon tells directories from files; the label is always the bare name.
            if (file.isDirectory()) {
                holder.icon.setImageResource(R.drawable.icon_dir);
            } else {
                holder.icon.setImageResource(R.drawable.icon_file);
            }
            return convertView;
        }
    }

    public final class ViewHolder {
        public TextView label;
        public ImageView icon;
    }
}
