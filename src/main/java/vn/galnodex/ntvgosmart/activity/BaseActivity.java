/*
 * Base activity for the app's screens, holding shared UI helpers: alert dialogs built from strings
 * or resource ids, one reusable loading dialog, one reusable in-app web dialog for news articles,
 * toasts, and ways to open activities and URLs. onCreate makes the window fullscreen and keeps the
 * screen on. onResume on every screen except SplashActivity checks that the application holds a
 * non-blank API key and offers a restart through SplashActivity if it does not. openPlayer checks
 * a schedule, video or news item and starts PlayerActivity for a result with that item under the
 * "data" key. Keyboard state tracked by setupKeyboardListener feeds onKeyUp, so the first back
 * key-up after the keyboard appeared is consumed.
 */
package vn.galnodex.ntvgosmart.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.content.ContentLoader;
import app.content.StringUtils;
import app.content.VideoChromeClient;

import app.base.core.callback.ConfirmCallback;
import app.base.core.callback.LoadingCallback;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.fragment.PlayVideoFragment;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.model.ItemSchedule;
import vn.galnodex.ntvgosmart.model.ItemVideo;

public class BaseActivity extends AppCompatActivity {
    /**
     * Time in ms of the last openPlayer call, or of onCreate; openPlayer uses it to ignore calls
     * that come less than 100 ms apart.
     */
    private long lastClickTime = 0;
    /**
     * Created by the first showLoading call and reused after that; hideLoading dismisses it.
     */
    private Dialog loadingDialog;
    /**
     * webDialog and webView are built together by showNewsWebDialog and reused once both exist.
     */
    protected Dialog webDialog;
    private WebView webView;
    /**
     * True only when setupKeyboardListener found R.id.activityRoot; onKeyUp checks it before
     * swallowing a back press.
     */
    private boolean rootLayoutFound;
    /**
     * Recomputed on each global layout pass by the listener that setupKeyboardListener adds.
     */
    public boolean keyboardVisible = false;
    /**
     * Set to 1 once the keyboard has been seen visible, and reset to 0 by the next back key-up
     * that onKeyUp swallows.
     */
    private int keyboardWasShown = 0;
    /**
     * The player fields are used by subclasses: PlayerActivity sets them when it adds the fragment
     * and clears them when back removes it.
     */
    protected PlayVideoFragment playerFragment;
    protected boolean playerActive;
    protected int pendingRequestCode = -1;

    /**
     * Called from onResume, and treats a blank API key as an unusable app state. The dialog cannot
     * be cancelled and has only the close button, wired as the negative button, so the only way
     * out is restartApp.
     */
    private void checkAppErrorState() {
        String appApiKey = MyApplication.getInstance().getApiKey();
        if (MyApplication.getInstance().isBlank(appApiKey)) {
            showDialog(false, getString(R.string.notification),
                       getString(R.string.msg_app_error_restart),
                       getString(R.string.close), null, new ConfirmCallback() {
                @Override
                public void onPositive() {

                }

                @Override
                public void onNegative() {
                    restartApp();
                }
            });
        }
    }

    /**
     * Schedules SplashActivity to start about 300 ms from now through AlarmManager, then ends the
     * process with System.exit, so the alarm is what brings the app back. FLAG_CANCEL_CURRENT
     * cancels and replaces any PendingIntent that matches this intent and request code.
     */
    private void restartApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        int rand = new Random().nextInt(10000);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, rand, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time, so the trigger is the current time plus 300 ms.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300L, pendingIntent);
        System.exit(0);
    }

    public void setRootLayoutFound(boolean rootLayoutFound) {
        this.rootLayoutFound = rootLayoutFound;
    }

    public void setPendingRequestCode(int pendingRequestCode) {
        this.pendingRequestCode = pendingRequestCode;
    }

    /**
     * Shows R.id.layoutMainRoot if the current layout contains it, and does nothing otherwise.
     */
    protected void showRootLayout() {
        RelativeLayout layoutMainRoot = findViewById(R.id.layoutMainRoot);
        if (layoutMainRoot != null) {
            layoutMainRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives a cancelable notification dialog whose single close button only dismisses it, because
     * the callback is null.
     */
    public void showMessageDialog(String message) {
        showDialog(true, getString(R.string.notification), message, getString(R.string.close), null, null);
    }

    /**
     * An id of 0 leaves that text null, and showDialog then leaves out the matching title, message
     * or button. For example, positiveId 0 gives a dialog with only the negative button.
     */
    public void showDialogWithResIds(boolean cancelable, int titleId, int msgId, int negativeId, int positiveId, ConfirmCallback callback) {
        String title = null, message = null, negativeTitle = null, positiveTitle = null;
        if (titleId != 0) {
            title = getString(titleId);
        }
        if (msgId != 0) {
            message = getString(msgId);
        }
        if (negativeId != 0) {
            negativeTitle = getString(negativeId);
        }
        if (positiveId != 0) {
            positiveTitle = getString(positiveId);
        }
        showDialog(cancelable, title, message, negativeTitle, positiveTitle, callback);
    }

    public void showDialog(boolean cancelable, String title, String message, String negativeTitle, String positiveTitle, final ConfirmCallback callback) {
        // The request is dropped without notice if the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(StringUtils.nullToEmpty(message));
        }
        builder.setCancelable(cancelable);
        // Both callbacks are optional, and pressing either button also dismisses the dialog, as
        // AlertDialog buttons do by default.
        if (negativeTitle != null) {
            builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onNegative();
                    }
                }
            });
        }
        if (positiveTitle != null) {
            builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onPositive();
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // Focus is set in onShow because getButton returns null until the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // focus the positive button if present, else the negative one
                int buttonId = negativeTitle != null ? AlertDialog.BUTTON_NEGATIVE : 0;
                if (positiveTitle != null) {
                    buttonId = AlertDialog.BUTTON_POSITIVE;
                }
                // If neither button exists, buttonId stays 0 and no focus is requested.
                if (buttonId != 0) {
                    Button btn = dialog.getButton(buttonId);
                    btn.setFocusable(true);
                    btn.setFocusableInTouchMode(true);
                    btn.requestFocus();
                }
            }

        });
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the user must press close, which finishes this activity.
     * The onPositive branch is never reached because no positive button is added.
     */
    public void showErrorAndFinish(String msg) {
        showDialog(false, getString(R.string.notification), msg, getString(R.string.close), null, new ConfirmCallback() {
            @Override
            public void onNegative() {
                finish();
            }

            @Override
            public void onPositive() {

            }
        });
    }

    /**
     * The negative button is labelled exit and finishes the activity. The positive button, close,
     * and cancelling the dialog only dismiss it.
     */
    public void showExitDialog() {
        showDialogWithResIds(true, R.string.notification, R.string.exit_msg,
                             R.string.exit, R.string.close, new ConfirmCallback() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {
                finish();
            }
        });
    }

    /**
     * msgId must be a valid string resource, because unlike showDialogWithResIds this method does
     * not check for 0.
     */
    public void showLoadingWithResId(boolean cancelable, int msgId, LoadingCallback callback) {
        String message = getString(msgId);
        showLoading(cancelable, message, callback);
    }

    /**
     * Each activity has at most one loading dialog. A later call reuses it: the dialog is
     * dismissed if it is showing, updated in place, then shown again.
     */
    public void showLoading(boolean cancelable, String message, final LoadingCallback callback) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // On reuse, only cancelability and the message text change; the cancel listener is still
        // the one attached when the dialog was created.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog.setCancelable(cancelable);
            loadingDialog.setCanceledOnTouchOutside(false);
            TextView textMessage = loadingDialog.findViewById(R.id.textMessage);
            // A message that isBlank reports as blank hides the text view instead of showing empty
            // text.
            if (MyApplication.getInstance().isBlank(message)) {
                textMessage.setVisibility(View.GONE);
            } else {
                textMessage.setText(message);
                textMessage.setVisibility(View.VISIBLE);
            }
            // Any exception from show is printed and swallowed, so the caller carries on.
            try {
                loadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        loadingDialog = new Dialog(this);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // requestWindowFeature has to run before setContentView, otherwise the framework throws.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(false);

        loadingDialog.setContentView(R.layout.layout_loading);
        TextView textMessage = loadingDialog.findViewById(R.id.textMessage);
        if (MyApplication.getInstance().isBlank(message)) {
            textMessage.setVisibility(View.GONE);
        } else {
            textMessage.setText(message);
            textMessage.setVisibility(View.VISIBLE);
        }

        // Cancelling is possible only when cancelable is true and only with back, because outside
        // touches are disabled; the callback then receives true.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        try {
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDefaultLoading(boolean cancelable, LoadingCallback callback) {
        showLoadingWithResId(cancelable, R.string.loading, callback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showNewsWebDialog(ItemNews newsItem, final OnDismissListener onDismissListener) {
        ContentLoader.reportArticleView(this, newsItem);

        // The dialog is reused only when both the dialog and the WebView exist; the progress bar,
        // settings and WebViewClient set when it was built carry over.
        if (webDialog != null && webView != null) {
            TextView textTitleNews = webDialog.findViewById(R.id.textTitle);
            textTitleNews.setText(newsItem.getTitle());
            webView.loadUrl(newsItem.getUrl());
            webView.requestFocus();
            webDialog.show();
            return;
        }

        webDialog = new Dialog(this);
        if (webDialog.getWindow() != null) {
            webDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        webDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        webDialog.setContentView(R.layout.layout_webview);
        webDialog.setCancelable(true);
        webDialog.setCanceledOnTouchOutside(true);

        TextView textTitleNews = webDialog.findViewById(R.id.textTitle);
        final ProgressBar progressBar = webDialog.findViewById(R.id.progressBar);
        webView = webDialog.findViewById(R.id.webView);
        textTitleNews.setText(newsItem.getTitle());
        // Enables JavaScript, DOM storage and pop-up windows, turns off file access, and lets
        // media play without a user gesture.
        final WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Accepts cookies, including third-party cookies for this WebView, and lets HTTPS pages
        // load HTTP subresources.
        CookieManager.getInstance().setAcceptCookie(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(new VideoChromeClient(this));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar appears on each page start and hides on each page finish,
                // including navigations inside the dialog.
                progressBar.setVisibility(View.GONE);
                // Scrolling to the top waits 250 ms and is skipped if the activity has gone by
                // then.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed() || isFinishing()) {
                            return;
                        }
                        //cuộn lên đầu
                        webView.scrollTo(0, 0);

                    }
                }, 250);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.loadUrl(newsItem.getUrl());
        webView.requestFocus();

        // The dialog window takes 90% of the display in each dimension, truncated to int; for
        // example, 1920x1080 gives 1728x972.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
        Window window = webDialog.getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        webDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webView.scrollTo(0, 0);
            }
        });
        webDialog.show();
        // Set after show; passes dismissal on to the caller's listener when one was given.
        webDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });
    }


    /**
     * Ignores null and any call within 100 ms of the previous one, then sends the item under key
     * "data" to PlayerActivity with request code 101.
     */
    public void openPlayer(Object object) {
        if (object == null) {
            return;
        }
        // This gives the current epoch time in milliseconds; the locale does not change the value.
        long timeMillis = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();
        long subtractTimeMillis = timeMillis - lastClickTime;
        // lastClickTime is updated before the check, so a rejected call also restarts the window.
        // For example, after a call accepted at 1000 ms, calls at 1050 (50 ms later) and 1120 (70
        // ms later) are both rejected, although 1120 is 120 ms after the accepted call.
        lastClickTime = timeMillis;
        if (subtractTimeMillis < 100) {
            return;
        }
        Bundle bundle = new Bundle();
        String id = null;

        // All three types are handled the same way: a blank id shows a toast and returns, and
        // otherwise the item goes into the bundle as a Parcelable.
        if (object instanceof ItemSchedule) {
            ItemSchedule newData = (ItemSchedule) object;
            id = newData.getId();
            if (MyApplication.getInstance().isBlank(id)) {
                showToastRes(R.string.msg_empty_data);
                return;
            }
            bundle.putParcelable("data", newData);
        } else if (object instanceof ItemVideo) {
            ItemVideo newData = (ItemVideo) object;
            id = newData.getId();
            if (MyApplication.getInstance().isBlank(id)) {
                showToastRes(R.string.msg_empty_data);
                return;
            }
            bundle.putParcelable("data", newData);
        } else if (object instanceof ItemNews) {
            ItemNews newData = (ItemNews) object;
            id = newData.getId();
            if (MyApplication.getInstance().isBlank(id)) {
                showToastRes(R.string.msg_empty_data);
                return;
            }
            bundle.putParcelable("data", newData);
            // News items also report an article view, as showNewsWebDialog does for the in-app
            // reader.
            ContentLoader.reportArticleView(this, newData);
        }

        // Catches any other type: its id stays null and the bundle stays empty.
        if (MyApplication.getInstance().isBlank(id)) {
            showToastRes(R.string.msg_empty_data);
            return;
        }

        openActivityForResult(PlayerActivity.class, bundle, 101);
    }

    public void showToastRes(int strId) {
        Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String msg) {
        // The concatenation turns a null message into the text "null" instead of throwing.
        Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the time check, so openPlayer calls in the first 100 ms after creation are
        // ignored.
        lastClickTime = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();

        // The subclasses here call super.onCreate before setContentView, so these flags are set
        // before their layouts are added.
        setFullscreenKeepOn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.gc();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Swallows one back key-up after the keyboard was shown, since that press was closing the
        // keyboard, and clears the flag so the next back works normally. The menu key-up is always
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rootLayoutFound && keyboardWasShown == 1) {//clicking back will escape keyboard, prevent finish
                keyboardWasShown = 0;
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every screen except SplashActivity checks the API key again on each resume, so the error
        // dialog can reappear after returning to a screen.
        String currentActivityName = getClass().getCanonicalName();
        String splashActivityName = SplashActivity.class.getCanonicalName();

        if (!currentActivityName.equals(splashActivityName)) {
            checkAppErrorState();
        }
    }

    public void openActivity(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

    /**
     * A null bundle starts the activity with no extras; the result comes back through
     * onActivityResult with this requestCode.
     */
    public void openActivityForResult(Class<?> clazz, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Hides the keyboard using the EditText's window token, and does nothing if the input method
     * service is unavailable.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Does nothing if no loading dialog exists or if it is not showing.
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Tracks soft keyboard visibility on the activity root layout.
     */
    public void setupKeyboardListener() {
        // Must be called after setContentView. Without an R.id.activityRoot RelativeLayout,
        // rootLayoutFound is false and onKeyUp never swallows back.
        RelativeLayout activityRoot = findViewById(R.id.activityRoot);
        if (activityRoot == null) {
            setRootLayoutFound(false);
            return;
        }
        setRootLayoutFound(true);
        // A new listener is added on each call and is never removed.
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        activityRoot.getWindowVisibleDisplayFrame(r);
                        int screenHeight = activityRoot.getRootView().getHeight();
                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - r.bottom;
                        // The keyboard counts as visible when the covered strip is more than 15%
                        // of the root height. For example, a 1920 px root with r.bottom 1100 gives
                        // 820 > 288, so it is visible. keyboardWasShown is set here but not
                        // cleared when the keyboard hides.
                        keyboardVisible = keypadHeight > screenHeight * 0.15;
                        if (keyboardVisible) {
                            keyboardWasShown = 1;
                        }
                    }
                });
    }

    /**
     * FLAG_FULLSCREEN hides the status bar, and FLAG_KEEP_SCREEN_ON keeps the display on while
     * this window is visible.
     */
    public void setFullscreenKeepOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Ignores blank URLs and trims the rest before handing them to whatever app handles
     * ACTION_VIEW. If no app does, ActivityNotFoundException is printed and the method returns
     * normally.
     */
    public void openUrl(String url) {
        if (MyApplication.getInstance().isBlank(url)) {
            return;
        }
        url = url.trim();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
