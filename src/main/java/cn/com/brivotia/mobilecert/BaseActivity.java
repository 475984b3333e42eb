/*
 * Base screen that sets a custom action bar title, handles the up button and locks the app after
 * inactivity. dispatchTouchEvent records each touch time, and onResume starts a Timer that
 * compares that time with a five-minute limit. When the limit is exceeded, requireVerification
 * either opens LoginActivity for the password or ends the app. onPause drops the timer.
 */
package cn.com.brivotia.mobilecert;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.common.AppUtils;
import cn.com.brivotia.mobilecert.user.login.LoginActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {
	private Timer idleTimer;
	private long lastTouchTime;

	/**
	 * 设置标题, 显示在actionbar
	 * @param titleText 标题文字
	 */
	public void setActionBarTitle(String titleText) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setCustomView(R.layout.view_action_bar);

			View view = actionBar.getCustomView();
			TextView txtTitle = (TextView) view.findViewById(R.id.action_title);
			txtTitle.setText(titleText);
		}
	}

	public void setTitleFromResource(int resId) {
		setActionBarTitle(getString(resId));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch that reaches this screen, consumed or not, resets the idle clock read by the
		// timer task.
		lastTouchTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 用户停止操作时间超过阈值重新验证口令
	 */
	protected void requireVerification() {
		InfosecCert infosecCert = new InfosecCert();
		// The app is locked only when certificate cert1 exists. Without it the application is
		// terminated, which in MyApplication ends the process.
		if (infosecCert.checkCertExist("cert1")) {
			if (!(this instanceof LoginActivity)) {
				Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
				intent.setAction("cn.com.brivotia.mobilecert.verifypasswd");
				intent.putExtra("MaskCode", true);
				startActivityForResult(intent, 100);

				// The timer is stopped so the prompt does not reopen every period; onResume of
				// this screen builds a new timer.
				idleTimer.cancel();
				idleTimer.purge();
				idleTimer = null;
			}
		} else {
			((MyApplication) getApplicationContext()).onTerminate();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean returnVal = true;

		switch(menuItem.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				returnVal = super.onOptionsItemSelected(menuItem);
				break;
		}

		return returnVal;
	}

	@Override
	protected void onResume() {
		super.onResume();

		lastTouchTime = System.currentTimeMillis();

		// 创建定时器
		idleTimer = (idleTimer == null) ? new Timer() : idleTimer;
		idleTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The first run is immediate and later runs come every 300000 ms. Because the
				// period equals the limit, idleness is caught 5 to almost 10 minutes after the
				// last touch. For example, a touch 1 s after a run shows 299 s at the next run,
				// and the run after that sees 599 s and triggers.
				if ((System.currentTimeMillis() - lastTouchTime) >= 300000L) {
					requireVerification();
				}
			}
		}, 0, 300000L);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 取消定时器: a screen in the background sees no touch, and onResume creates a new one.
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer.purge();
			idleTimer = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!AppUtils.isAppInForeground(this))
			getApplication().onTerminate();
	}
}
