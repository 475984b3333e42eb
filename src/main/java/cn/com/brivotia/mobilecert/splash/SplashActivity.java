/*
 * Runs the splash screen and drives app start-up. A 500 ms fade-in of the label ends by asking the
 * presenter to start the SDK, and the presenter calls back into onInitResult, checkUnlock and
 * startNextScreen. If a local certificate exists, the unlock screen opens for a result under
 * request code 9. Success there moves on to the next screen; any other outcome finishes and exits
 * the process. The presenter is a shared singleton, released in onDestroy.
 */
package cn.com.brivotia.mobilecert.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.user.unlock.UnLockActivity;

public class SplashActivity extends AppCompatActivity implements SplashView {

    private SplashPresenter presenter;

    @Override
    public void startNextScreen(Intent next, boolean flag) {
        // When flag is true the splash finishes after the launch, so it no longer sits in the back
        // stack.
        startActivity(next);
        if (flag) {
            finish();
        }
    }

    @Override
    public void onInitResult(boolean isInitSucceed) {
        if (isInitSucceed) {
            presenter.continueAfterInit();
        } else {
            // Only the failure dialog is posted to the UI thread; the success path continues on
            // whichever thread delivered the result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showNetworkError(SplashActivity.this);
                }
            });
        }
    }

    @Override
    public void checkUnlock() {
        if (presenter.hasLocalCert()) {
            // Request code 9 must match the check in onActivityResult.
            startActivityForResult(new Intent(SplashActivity.this, UnLockActivity.class), 9);
        } else {
            presenter.navigateNext();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == RESULT_OK) {
            presenter.navigateNext();
        } else {
            // Any result other than an OK unlock closes the screen and ends the whole process,
            // including a back press or another request code.
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // getInstance hands back an existing presenter unchanged, so this activity is bound only
        // if the previous presenter was released.
        presenter = SplashPresenterImpl.getInstance(this, this);

        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(500L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                presenter.initSdk();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing
            }
        });

        ImageView label = (ImageView) findViewById(R.id.splash_label);
        label.startAnimation(animation);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.release();
    }

}
