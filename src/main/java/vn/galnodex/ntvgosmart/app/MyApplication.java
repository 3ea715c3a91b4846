/*
 * Holds app-wide state and helpers in one Application subclass: the API key and URL, the app
 * config, the current and radio channels, the player header categories and a premium flag. It also
 * offers network, screen-size and unit checks and a set of Glide image loaders. Callers reach it
 * through getInstance, which returns the static instance field. The object the system creates sets
 * the static appContext in onCreate and starts Fresco and Glide there. isNetworkAvailable reads
 * that static context, so it depends on onCreate having run first. Fields are plain,
 * unsynchronized values read and written through getters and setters.
 */
package vn.galnodex.ntvgosmart.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;

import vn.galnodex.ntvgosmart.model.AppConfig;
import vn.galnodex.ntvgosmart.model.Category;
import vn.galnodex.ntvgosmart.model.ItemChannel;

public class MyApplication extends MultiDexApplication {

    public interface DrawableCallback {
        void onDrawableReady(Drawable drawable);
    }

    /**
     * Built with new when the class loads, so getInstance returns this object rather than the one
     * the system creates and calls onCreate on; only the static appContext is shared between them.
     */
    private static MyApplication instance = new MyApplication();

    public static MyApplication getInstance() {
        if (instance == null) {
            synchronized (MyApplication.class) {
                if (instance == null) {
                    instance = new MyApplication();
                }
            }
        }
        return instance;
    }

    // For MultiDex
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the extra dex files right after the base context is attached, before onCreate
        // runs.
        MultiDex.install(this);
    }

    private int versionCode = 0;
    private String apiKey = "YOUR_API_KEY";
    private String overrideApiKey;
    private String apiUrl = "";
    private AppConfig appConfig;
    private ItemChannel currentChannel;
    private ItemChannel radioChannel;
    private ArrayList<Category> playerHeaders = new ArrayList<>();
    private boolean premium = false;
    /**
     * Static so every instance, including the one from getInstance, sees the context set in
     * onCreate; it stays null until then.
     */
    private static Context appContext;

    public void setPremium(boolean v) {
        premium = v;
    }

    /**
     * Scales by the display density of the given context; for example, 10 dp at density 2.0 gives
     * 20.0 px.
     */
    public float dpToPx(Context ctx, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public ItemChannel getCurrentChannel() {
        return currentChannel;
    }

    public ItemChannel getRadioChannel() {
        return radioChannel;
    }

    /**
     * Returns the stored list itself, so changes by callers change the shared headers.
     */
    public ArrayList<Category> getPlayerHeaders() {
        return this.playerHeaders;
    }

    public String getActiveApiKey() {
        // A non-null override wins, even an empty one, and setting it back to null restores
        // apiKey.
        return overrideApiKey == null ? apiKey : overrideApiKey;
    }

    public int getVersionCode(Context context) {
        // Only a positive value counts as cached, so a lookup that fails or yields 0 is repeated
        // on every call.
        if (versionCode > 0) {
            return versionCode;
        }

        versionCode = 0;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                return versionCode;
            }
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public boolean isBlank(String str) {
        // Whitespace-only strings count as blank, so "  " returns true.
        return str == null || str.trim().isEmpty();
    }

    /*
     * Check if is connecting to the network
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            // With no connectivity service available, the device is reported as online.
            return true;
        } else {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isTablet(Context context) {
        // Masks out the size bits and compares them with LARGE, so large and xlarge screens count
        // as tablets while small and normal ones do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Load resource image
    public void loadResourceIntoView(Context context, int resourceId, ImageView imageView) {
        // Same request as loadResourceImage, with the arguments in a different order.
        RequestOptions requestOptions = new RequestOptions().priority(Priority.HIGH);
        Glide.with(context)
                .load(resourceId)
                .apply(requestOptions)
                .into(imageView);
    }

    // Called when the application is created
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept as the application context, so it is not tied to any single activity.
        appContext = getApplicationContext();
        Fresco.initialize(this);
        // HIGH lets Glide's memory cache and bitmap pool grow larger than the default size.
        Glide.get(getApplicationContext()).setMemoryCategory(MemoryCategory.HIGH);
    }

    // Load image from url into view
    public void loadImageWithPlaceholder(Context context, ImageView imageView, String url, int placeholder) {
        // The same resource stands in while loading and on error.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(placeholder)
                .error(placeholder)
                .priority(Priority.NORMAL);
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }

    // Load resource image
    public void loadResourceImage(Context context, ImageView imageView, int resourceId) {
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.HIGH);
        Glide.with(context)
                .load(resourceId)
                .apply(requestOptions)
                .into(imageView);
    }

    // Load as drawable
    public void loadImageAsDrawable(Context context, String url, DrawableCallback callback) {
        RequestOptions requestOptions = new RequestOptions().priority(Priority.HIGH);
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> glideAnimation) {
                        // A null callback drops the result, and only onResourceReady is
                        // overridden, so a failed load never calls back.
                        if (callback != null) {
                            callback.onDrawableReady(drawable);
                        }
                    }
                });
    }

    // Load image with immediate priority and no placeholder
    public void loadImageImmediate(Context context, ImageView imageView, String url) {
        // IMMEDIATE puts this request ahead of the HIGH and NORMAL requests queued by the other
        // loaders.
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.IMMEDIATE);
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApiUrl(String v) {
        this.apiUrl = v;
    }

    public void setAppConfig(AppConfig v) {
        this.appConfig = v;
    }

    public void setCurrentChannel(ItemChannel v) {
        this.currentChannel = v;
    }

    public void setRadioChannel(ItemChannel v) {
        this.radioChannel = v;
    }

    public void setPlayerHeaders(ArrayList<Category> v) {
        // Replaces the reference itself, so passing null makes getPlayerHeaders return null, and
        // lists handed out earlier no longer track the stored one.
        this.playerHeaders = v;
    }

    public void setOverrideApiKey(String key) {
        overrideApiKey = key;
    }
}
