/*
 * Shows the certificate fields as a two-column list and implements DetailView for the presenter.
 * onCreate builds the custom action bar, takes the shared presenter and binds the rows loadDetails
 * returns for "cert1". Each onResume asks the presenter for the status, whose callback calls
 * showCertDetails with the extended list. The other view methods turn status answers into a log
 * line, a restart prompt or alert dialogs, and onDestroy releases the presenter.
 */
package cn.com.brivotia.mobilecert.cert.detail;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 证书详情展示界面，包括版本号，序列号，主体名，签名算法等信息
 * 直接查询证书详情，并且展示
 */
public class DetailActivity extends BaseActivity implements DetailView {
    private CertDetailPresenter presenter;
    private ListView detailListView;
    /**
     * Maps the "name" and "certdetail" keys of each row to the detail_name and detail_value views
     * of view_detail_item.
     */
    private void bindDetailList(List<HashMap<String,String>> detailItems) {
        SimpleAdapter detailAdapter = new SimpleAdapter(this,
                detailItems, R.layout.view_detail_item,
                new String[]{"name", "certdetail"},
                new int[]{R.id.detail_name, R.id.detail_value});
        detailListView.setAdapter(detailAdapter);
    }

    @Override
    public void showCertDetails(ArrayList<HashMap<String, String>> detailItems) {
        // A fresh adapter over the given list replaces the one set in onCreate.
        SimpleAdapter detailAdapter = new SimpleAdapter(this,
                detailItems, R.layout.view_detail_item,
                new String[]{"name", "certdetail"},
                new int[]{R.id.detail_name, R.id.detail_value});
        detailListView.setAdapter(detailAdapter);
        detailAdapter.notifyDataSetChanged();
    }

    @Override
    public void setTitleFromResource(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Only the custom view is shown, so its ImageView stands in for the up button and
            // finishes the screen when tapped.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setCustomView(R.layout.view_new_action_bar);

            TextView actionTitle = ((TextView) actionBar.getCustomView().findViewById(R.id.new_action_title));
            actionTitle.setText(getString(titleResId));
            ((ImageView) actionBar.getCustomView().findViewById(R.id.new_action_img)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void logSyncError(String errorMessage) {
        Log.i("TAG", "同步证书状态失败..." + errorMessage);
    }

    @Override
    public void showMessage(String message) {
        // The message goes through Dialogs.restartApp; the presenter calls this after the account
        // reset reply.
        Dialogs.restartApp(this, message);
    }

    @Override
    public void showRevokedDialog() {
        new AlertDialog.Builder(DetailActivity.this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
                .setMessage("该账户已经被作废，请联系管理员").setPositiveButton(android.R.string.yes, null).create().show();
    }

    @Override
    public void showFrozenDialog() {
        new AlertDialog.Builder(DetailActivity.this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
                .setMessage("该账户已经被冻结，请联系管理员").setPositiveButton(android.R.string.yes, null).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 显示证书详情界面
        setContentView(R.layout.activity_cert_detail);
        setTitleFromResource(R.string.cert_info);
        // This activity is both context and view; loadDetails runs here, before onResume triggers
        // queryStatus, which appends to the list loadDetails creates.
        presenter = CertDetailPresenterImpl.getInstance(this,this);
        detailListView = (ListView) findViewById(R.id.certdetail_listview);
        bindDetailList(presenter.loadDetails("cert1"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release clears the shared instance, so a later activity gets a new presenter bound to
        // itself.
        presenter.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status is queried again each time the screen comes back.
        presenter.queryStatus();
    }
}
