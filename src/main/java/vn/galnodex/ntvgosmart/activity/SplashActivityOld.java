/*
 * Splash screen that checks for a tablet and for a network each time it resumes, then after 1200
 * ms finishes itself and opens MainActivity. The proceeding flag marks that the delayed launch has
 * been scheduled, so any later resume or check just finishes. The pending runnable is removed in
 * onDestroy.
 */
package vn.galnodex.ntvgosmart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.base.core.callback.ConfirmCallback;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;

public class SplashActivityOld extends BaseActivity {
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Finishes this screen before opening MainActivity, so Back from the main screen does not
     * return to the splash.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
            openActivity(MainActivity.class);
        }
    };
    /**
     * Becomes true only when the delayed launch is posted, and is never reset.
     */
    private boolean proceeding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (proceeding) {
            finish();
            return;
        }
        checkAndProceed();
    }

    @Override
    protected void onDestroy() {
        // A screen closed during the delay opens nothing.
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }

    private void openWifiSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private void checkAndProceed() {
        if (proceeding) {
            finish();
            return;
        }
        if (!MyApplication.getInstance().isTablet(this)) {
            // Non-tablet devices only get Close (second text 0), which finishes the activity.
            showDialogWithResIds(false, R.string.notification, R.string.msg_device_not_support, R.string.close, 0, new ConfirmCallback() {
                @Override
                public void onPositive() {
                }

                @Override
                public void onNegative() {
                    finish();
                }
            });
            return;
        }
        if (!MyApplication.getInstance().isNetworkAvailable()) {
            // There is no return flag here; onResume calls checkAndProceed anyway, so coming back
            // from Wi-Fi settings repeats the checks.
            showDialogWithResIds(false, R.string.notification, R.string.msg_network_error, R.string.check_network, R.string.close, new ConfirmCallback() {
                @Override
                public void onNegative() {
                    openWifiSettings();
                }

                @Override
                public void onPositive() {
                    finish();
                }
            });
            return;
        }
        proceeding = true;
        // Launch delay is 1200 ms.
        handler.postDelayed(finishRunnable, 1200L);
    }
}
