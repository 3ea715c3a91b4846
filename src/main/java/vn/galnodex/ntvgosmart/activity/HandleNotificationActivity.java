/*
 * Passes a notification's extras on, marked with notify=true, then closes itself. With no running
 * MainActivity it starts SplashActivity carrying the extras; otherwise it broadcasts
 * ACTION_OPEN_DETAIL, limited to this app's package.
 */
package vn.galnodex.ntvgosmart.activity;

import android.content.Intent;
import android.os.Bundle;

import vn.galnodex.ntvgosmart.R;

public class HandleNotificationActivity extends BaseActivity {

    private void handleIntentExtras() {
        Bundle bundle;
        Intent intent = getIntent();
        bundle = intent.getExtras();
        // Without extras there is nothing to pass on, so the activity just closes.
        if (bundle == null) {
            finish();
            return;
        }
        bundle.putBoolean("notify", true);
        if (MainActivity.getInstance() == null) {
            intent = new Intent(this, SplashActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            intent = new Intent("ACTION_OPEN_DETAIL");
            intent.setPackage(getPackageName());
            intent.putExtras(bundle);
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        handleIntentExtras();
    }
}
