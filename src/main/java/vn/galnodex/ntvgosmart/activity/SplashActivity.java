/*
 * Startup screen that shows the app version and a cached launch image, checks that the device is a
 * tablet and has a network, fetches the remote config, and then opens MainActivity. Control runs
 * onCreate, setupViews, checkDeviceAndNetwork, loadConfig, handleConfigResponse and finally
 * goToMain, with dialogs able to stop the flow, retry it or open an update. The launch image URL
 * is kept under "IMG_LAUNCH" in the "CONFIG" preferences, so the last server image can appear
 * before the network answers. checkOnReturn lets a trip to Wi-Fi settings re-run the checks on
 * resume.
 */
package vn.galnodex.ntvgosmart.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import app.base.core.callback.ConfirmCallback;
import app.content.JsonParser;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.AppConfig;
import vn.galnodex.ntvgosmart.model.StreamItem;
import vn.galnodex.ntvgosmart.service.ApiClient;
import vn.galnodex.ntvgosmart.service.RequestParams;

public class SplashActivity extends BaseActivity {
    private ImageView backgroundImage;
    private ImageView serverImage;
    /**
     * Cached launch image URL read in setupViews; it can become null through the getString
     * default, and goToMain compares it with the new config URL.
     */
    private String launchImageUrl = "";
    /**
     * Created on the first loadConfig and reused; a retry cancels the pending request before
     * sending a new one.
     */
    private ApiClient apiClient;
    /**
     * Set only just before opening Wi-Fi settings, then cleared in onResume so the checks run
     * again exactly once.
     */
    private boolean checkOnReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setupViews();

        checkDeviceAndNetwork();
    }

    /**
     * Returning from Wi-Fi settings runs the checks again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (checkOnReturn) {
            checkOnReturn = false;
            checkDeviceAndNetwork();
        }
    }

    private void checkDeviceAndNetwork() {
        // In these dialogs the callbacks line up with the button texts in order: the first text
        // goes with onNegative and the second with onPositive.
        if (!MyApplication.getInstance().isTablet(this)) {
            showDialogWithResIds(false, R.string.notification, R.string.msg_device_not_support, R.string.close, R.string.mobile_version, new ConfirmCallback() {
                @Override
                public void onPositive() {
                    openUrl("market://details?id=vn.galnodex.ntvgosmart");
                }

                @Override
                public void onNegative() {
                    finish();
                }
            });
            return;
        }
        if (!MyApplication.getInstance().isNetworkAvailable()) {
            showDialogWithResIds(false, R.string.notification, R.string.msg_network_error, R.string.check_network, R.string.close, new ConfirmCallback() {
                @Override
                public void onNegative() {
                    // Set before leaving so that onResume re-runs the checks when the user comes
                    // back from settings.
                    checkOnReturn = true;
                    openWifiSettings();
                }

                @Override
                public void onPositive() {
                    finish();
                }
            });
            return;
        }
        // loadConfig checks the network again because it is also the retry path from
        // showNetworkError.
        loadConfig();
    }

    private void setupViews() {
        TextView textVersion = findViewById(R.id.textVersion);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // On NameNotFoundException the version text keeps its layout value and startup carries
            // on.
            textVersion.setText(String.format(Locale.ENGLISH, getString(R.string.version), version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        backgroundImage = findViewById(R.id.imageBackground);
        serverImage = findViewById(R.id.imageBackgroundServer);
        // The bundled splash always loads; the server image is shown over it only when a cached
        // URL exists.
        MyApplication.getInstance().loadResourceIntoView(this, R.drawable.img_splash, backgroundImage);
        SharedPreferences preferences = getSharedPreferences("CONFIG", MODE_PRIVATE);
        launchImageUrl = preferences.getString("IMG_LAUNCH", null);
        if (!MyApplication.getInstance().isBlank(launchImageUrl)) {
            MyApplication.getInstance().loadImageImmediate(this, serverImage, launchImageUrl);
            serverImage.setVisibility(View.VISIBLE);
        }
    }

    private void loadConfig() {
        if (!MyApplication.getInstance().isNetworkAvailable()) {
            showNetworkError();
            return;
        }
        if (apiClient == null) {
            apiClient = new ApiClient(this);
        } else {
            apiClient.cancel();
        }
        RequestParams params = new RequestParams();
        params.put("type", "androidtv");
        // Both callbacks drop the result if the activity is finishing or destroyed, then move the
        // UI work onto the main thread with runOnUiThread.
        apiClient.request(false, "https://go.broadcaster.example/api/config", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final int status, final String response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleConfigResponse(response);
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNetworkError();
                    }
                });
            }
        });
    }

    /**
     * Rejects the response in order: blank text, text that JsonParser cannot parse, then a
     * "status" other than 200, which shows the server's "msg". For example
     * {"status":500,"msg":"x"} shows x through showErrorAndFinish.
     */
    private void handleConfigResponse(String response) {
        if (MyApplication.getInstance().isBlank(response)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorAndFinish(getString(R.string.msg_empty_data));
                }
            });
            return;
        }
        JSONObject jsonObject = JsonParser.parseObject(response.trim());
        if (jsonObject == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorAndFinish(getString(R.string.msg_empty_data));
                }
            });
            return;
        }
        int status = JsonParser.getInt(jsonObject, "status");
        if (status != 200) {
            final String message = JsonParser.getString(jsonObject, "msg");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorAndFinish(message);
                }
            });
            return;
        }
        JSONObject result = JsonParser.getObject(jsonObject, "result");
        // The config must be saved here because goToMain reads it back through getAppConfig.
        JsonParser.saveAppConfig(result);
        final StreamItem update = JsonParser.parseAppUpdate(result);
        // The prompt appears only when the update id is greater than the installed version code
        // and its image field is not blank. Version code 10 with id 12 prompts; id 10 goes
        // straight to main.
        if (update != null && MyApplication.getInstance().getVersionCode(this) < update.getId()
                && !MyApplication.getInstance().isBlank(update.getImage())) {
            // A live update item passes null as the close text; the title and url fields become
            // the dialog title and message, and the image field is what the update button opens.
            String closeButton = update.isLive() ? null : getString(R.string.close);
            showDialog(false, update.getTitle(), update.getUrl(), closeButton, getString(R.string.update), new ConfirmCallback() {
                @Override
                public void onNegative() {
                    goToMain();
                }

                @Override
                public void onPositive() {
                    openUrl(update.getImage());
                }
            });
            return;
        }
        goToMain();
    }

    private void showNetworkError() {
        showDialogWithResIds(false, R.string.notification, R.string.msg_network_error, R.string.close, R.string.try_again, new ConfirmCallback() {
            @Override
            public void onNegative() {
                finish();
            }

            @Override
            public void onPositive() {
                loadConfig();
            }
        });
    }

    private void openWifiSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private void goToMain() {
        // Without a saved config the only way out is Close, which finishes the activity; a 0
        // second text pairs with an empty onPositive.
        AppConfig appConfig = MyApplication.getInstance().getAppConfig();
        if (appConfig == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialogWithResIds(false, R.string.notification, R.string.msg_empty_data, R.string.close, 0, new ConfirmCallback() {
                        @Override
                        public void onNegative() {
                            finish();
                        }

                        @Override
                        public void onPositive() {
                        }
                    });
                }
            });
            return;
        }
        // The new image is loaded and saved only when the cached URL is blank or differs from it.
        // Cached "a" with new "a" does nothing, while cached "a" with new "b" loads and stores
        // "b".
        if (!MyApplication.getInstance().isBlank(appConfig.getImageUrl())) {
            serverImage.setVisibility(View.VISIBLE);
            if (MyApplication.getInstance().isBlank(launchImageUrl) || (!MyApplication.getInstance().isBlank(launchImageUrl) && !launchImageUrl.equals(appConfig.getImageUrl()))) {
                MyApplication.getInstance().loadImageImmediate(this, serverImage, appConfig.getImageUrl());
                SharedPreferences.Editor editor = getSharedPreferences("CONFIG", MODE_PRIVATE).edit();
                editor.putString("IMG_LAUNCH", appConfig.getImageUrl());
                editor.apply();
            }
        }
        // Waits 1500 ms so the splash stays visible; the guard stops MainActivity from opening if
        // the screen closed during the wait.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && !isFinishing()) {
                    openActivity(MainActivity.class);
                }
            }
        }, 1500L);
    }
}
