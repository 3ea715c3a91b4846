/*
 * Shows a WebView's fullscreen video view over the activity window and then restores the window.
 * onShowCustomView saves the current system UI flags and requested orientation, adds the view to
 * the decor view and goes immersive. onHideCustomView removes the view and puts the saved values
 * back. The customView field records whether fullscreen is active, and hiding does nothing unless
 * a view is showing.
 */
package app.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import vn.galnodex.ntvgosmart.R;

@SuppressLint("SourceLockedOrientationActivity")
public class VideoChromeClient extends WebChromeClient {
    private Activity activity;
    private View customView;
    private int originalSystemUiVisibility;
    private int originalOrientation;
    private CustomViewCallback customViewCallback;

    public VideoChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Gives the logo as the poster only while a custom view is showing; otherwise it returns
        // null, as the base class does.
        if (customView == null) return null;
        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while one is active hides the current view instead of stacking
        // another, and the page is told that its new view is hidden too.
        if (customView != null) {
            onHideCustomView();
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        // Saved before anything changes, so onHideCustomView can restore the exact earlier flags
        // and orientation.
        originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        originalOrientation = activity.getRequestedOrientation();
        customViewCallback = callback;
        // The decor view is cast to FrameLayout, and the video view is added at full size on top
        // of the existing content.
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        decorView.addView(customView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Immersive fullscreen: hide navigation and status bars
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // Sensor orientation lets the video follow the device's rotation, including landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        decorView.removeView(customView);
        // Cleared so that later hide calls return early and the next show request is treated as a
        // new one.
        customView = null;
        activity.getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        activity.setRequestedOrientation(originalOrientation);
        // Tells the WebView the view is gone, then drops the callback, since it belonged to this
        // show.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        super.onHideCustomView();
    }

}
