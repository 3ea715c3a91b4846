/*
 * Robolectric tests of the launch path. The splash screens fetch a config from the stubbed server,
 * store it in MyApplication and in preferences, and then either open MainActivity after a delay or
 * stop at a dialog for a small screen, no network, a server error or a newer version. Each test
 * builds activities through open() or an ActivityController, moves the clock with advance(), polls
 * with waitFor(), and then reads started intents and the latest AlertDialog from Robolectric
 * shadows. Tests that change RulesTest answers or the API key put them back in finally blocks, so
 * later tests start from the stub's normal answers. Further tests cover the notification tap, the
 * notification permission request, NewsItem JSON, and permission results routed to a fragment.
 */
package vn.galnodex.ntvgosmart;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.content.PermissionHelper;
import vn.galnodex.ntvgosmart.activity.*;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.Category;
import vn.galnodex.ntvgosmart.model.NewsItem;

public class LaunchTest extends AppTest {
    /**
     * Config endpoint of the stubbed server: RulesTest.answer overrides its answer, and
     * configWithUpdate reads it.
     */
    private static final String CONFIG = "https://go.broadcaster.example/api/config?type=androidtv";
    /**
     * Class name compared, through started(), against the component of each started intent.
     */
    private static final String MAIN = MainActivity.class.getName();

    @Test
    public void splashSavesConfigAndOpensMainAfterDelay() {
        MyApplication app = MyApplication.getInstance();
        // Cleared first so the waitFor below passes only once this launch's config answer has set
        // a new base URL; a value left over from earlier would satisfy it at once.
        app.setApiUrl("");
        // Emptied so that get(0) below is the header from this answer and not one kept from an
        // earlier launch.
        app.setPlayerHeaders(new ArrayList<>());
        SplashActivity splash = open(SplashActivity.class);
        waitFor(() -> !app.getApiUrl().isEmpty());

        assertEquals("https://go.broadcaster.example/api/", app.getApiUrl());
        assertEquals("ntvgo-androidtv stub-secret-key", app.getApiKey() + " " + app.getActiveApiKey());
        Category header = app.getPlayerHeaders().get(0);
        assertEquals("X-Header-Name=ntvgo-androidtv", header.getName() + "=" + header.getCode());
        // The launch image URL is kept in the CONFIG preferences under IMG_LAUNCH, which the
        // offline relaunch below reads.
        assertEquals("https://go.broadcaster.example/img/launch.png",
                splash.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getString("IMG_LAUNCH", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // config.version 1 is not newer than versionCode 1
        // the answer may land while setup() still moves the clock, so allow it a little slack
        advance(1400);
        assertNull(nextStarted(splash));
        // 1400 + 100 = 1500 ms, so the delay has now run out and the next started intent is
        // MainActivity.
        advance(100);
        assertEquals(MAIN, started(splash));

        // the next launch shows the cached launch image at once, before any answer (here: offline)
        goOffline();
        splash = open(SplashActivity.class);
        // The image is visible with no network, so it came from the stored IMG_LAUNCH value and
        // not from a fresh answer.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageBackgroundServer).getVisibility());
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void smallScreenNotices() {
        // The normal-port qualifier gives a screen small enough that the splash shows the
        // not-supported notice instead of going on.
        SplashActivity splash = open(SplashActivity.class);
        click(latestDialog(R.string.msg_device_not_support), BUTTON_POSITIVE);
        // The positive button opens the store page for the app's own package through a market URI.
        Intent store = nextStarted(splash);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=vn.galnodex.ntvgosmart",
                store.getAction() + " " + store.getDataString());
        // A fresh splash is opened because the first one has already handled its dialog; this time
        // the negative button closes it.
        splash = open(SplashActivity.class);
        click(latestDialog(R.string.msg_device_not_support), BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());

        // the old splash offers Close alone
        SplashActivityOld old = open(SplashActivityOld.class);
        AlertDialog dialog = latestDialog(R.string.msg_device_not_support);
        assertEquals(View.GONE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
        click(dialog, BUTTON_NEGATIVE);
        assertTrue(old.isFinishing());
    }

    @Test
    public void offlineNoticesOfferWifiSettings() {
        // Kept so the connection can be given back later in this test, for the recheck on resume.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        goOffline();
        // Built through a controller rather than open() so it can be paused and resumed after the
        // settings screen.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // With no active network the splash shows the network error, and its negative button leads
        // to the Wi-Fi settings.
        click(latestDialog(R.string.msg_network_error), BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(splash.get()).getAction());

        // each splash checks again on its return from the settings
        ActivityController<SplashActivityOld> old = Robolectric.buildActivity(SplashActivityOld.class).setup();
        click(latestDialog(R.string.msg_network_error), BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(old.get()).getAction());
        // The network is restored before the resume, so the old splash's recheck finds it online.
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        old.pause().resume();
        // 1200 ms matches the old splash's delay, which the exact-timing test below pins down.
        advance(1200);
        assertEquals(MAIN, started(old.get()));

        // The new splash must first fetch its config once back online, so its start time is not
        // fixed; the loop moves the clock 100 ms at a time until something starts.
        splash.pause().resume();
        waitFor(() -> {
            advance(100);
            return shadowOf(splash.get()).peekNextStartedActivity() != null;
        });
        assertEquals(MAIN, started(splash.get()));
    }

    @Test
    public void splashConfigErrors() {
        // Declared outside the try so the second splash can still be driven after the finally has
        // reset the stub.
        SplashActivity retried;
        try {
            // status != 200 in the body: its msg, and Close ends the splash
            RulesTest.answer(CONFIG, 200, "{'status':400,'msg':'Unsupported app type'}");
            SplashActivity splash = open(SplashActivity.class);
            // With null, whichever dialog becomes the latest is accepted.
            AlertDialog dialog = awaitDialog(null);
            assertEquals("Unsupported app type", shadowOf(dialog).getMessage().toString());
            // The positive button is hidden, so only Close is offered for an error that the body
            // reports.
            assertEquals(View.GONE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
            click(dialog, BUTTON_NEGATIVE);
            assertTrue(splash.isFinishing());

            // no answer (HTTP 503): Try again, which then reaches the stub
            RulesTest.answer(CONFIG, 503, "");
            retried = open(SplashActivity.class);
            // Waits for a dialog other than the first one, so the earlier dialog cannot pass for
            // this network error.
            awaitDialog(dialog);
        } finally {
            // Put back even when an assertion fails, so no later test meets these answers.
            RulesTest.answer(null, 0, null);
        }
        // The text is the same network error as in the offline case, but here Try again appears on
        // the positive button.
        AlertDialog dialog = latestDialog(R.string.msg_network_error);
        assertEquals(retried.getString(R.string.try_again), dialog.getButton(BUTTON_POSITIVE).getText());
        // Clicked after the reset, so the retry reaches the stub's normal config and goes on to
        // MainActivity.
        click(dialog, BUTTON_POSITIVE);
        // The retry's fetch and then the splash delay both run on the moving clock, so the loop
        // polls in 100 ms steps until an activity starts.
        waitFor(() -> {
            advance(100);
            return shadowOf(retried).peekNextStartedActivity() != null;
        });
        assertEquals(MAIN, started(retried));
    }

    @Test
    public void splashPromptsForNewerVersion() throws Exception {
        try {
            // a forced update (is_update true) offers Update alone, which opens the config's url
            RulesTest.answer(CONFIG, 200, configWithUpdate(true));
            SplashActivity splash = open(SplashActivity.class);
            AlertDialog forced = awaitDialog(null);
            assertEquals("New version: A new version of the app is available.",
                    shadowOf(forced).getTitle() + ": " + shadowOf(forced).getMessage());
            assertEquals(View.GONE, forced.getButton(BUTTON_NEGATIVE).getVisibility());
            click(forced, BUTTON_POSITIVE);
            Intent store = nextStarted(splash);
            assertEquals(Intent.ACTION_VIEW + " https://go.broadcaster.example/store/app",
                    store.getAction() + " " + store.getDataString());

            // otherwise Close goes on to the main screen
            RulesTest.answer(CONFIG, 200, configWithUpdate(false));
            splash = open(SplashActivity.class);
            // awaitDialog(forced) skips the first splash's dialog, which stays the latest until
            // the second answer arrives.
            click(awaitDialog(forced), BUTTON_NEGATIVE);
            // 1500 ms after Close matches the splash delay measured in the first test.
            advance(1500);
            assertEquals(MAIN, started(splash));
        } finally {
            // Resets the stub answer whatever the assertions did.
            RulesTest.answer(null, 0, null);
        }
    }

    /** The stub's config answer with config.version 2 (versionCode is 1). */
    private static String configWithUpdate(boolean forced) throws Exception {
        // Reads the stub's answer over the same URL that the splash fetches, then edits it.
        try (InputStream in = new URL(CONFIG).openStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            // put returns the same object, so both keys land on result.config; version 2 is newer
            // than versionCode 1, and that difference brings up the prompt.
            answer.getJSONObject("result").getJSONObject("config").put("version", 2).put("is_update", forced);
            return answer.toString();
        }
    }

    @Test
    public void oldSplashOpensMainAfterDelayAndFinishes() {
        // resumed but not made visible, which would move the clock on by a frame
        SplashActivityOld splash = Robolectric.buildActivity(SplashActivityOld.class).create().start().resume().get();
        // 1199 ms is one short of the 1200 ms delay, so nothing has started or finished yet.
        advance(1199);
        assertFalse(splash.isFinishing());
        assertNull(nextStarted(splash));
        // The last millisecond both finishes the old splash and starts MainActivity.
        advance(1);
        assertTrue(splash.isFinishing());
        assertEquals(MAIN, started(splash));
    }

    @Test
    public void blankApiKeyShowsRestartNoticeButNotOnSplash() {
        MyApplication app = MyApplication.getInstance();
        // Saved so the finally block can restore it for the tests that follow.
        String key = app.getApiKey();
        app.setApiKey("");
        try {
            open(NewsListActivity.class);
            // With an empty key, the news list shows the restart notice as soon as it opens.
            AlertDialog dialog = latestDialog(R.string.msg_app_error_restart);
            // The notice is not cancelable and shows only the negative button, so that button is
            // the one way out of it.
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals(View.VISIBLE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());
            assertEquals(View.GONE, dialog.getButton(BUTTON_POSITIVE).getVisibility());

            open(SplashActivity.class);   // its config answer sets a key again
            // Still the same dialog object, so the splash showed no restart notice of its own.
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            app.setApiKey(key);
        }
    }

    @Test
    public void notificationTapGoesToSplashOrBroadcastsToRunningApp() {
        // A running MainActivity, started with launch()'s intent, makes the tap take the broadcast
        // path.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        HandleNotificationActivity tap = tap(true);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the last one in the list.
        Intent detail = sent.get(sent.size() - 1);
        // The broadcast names the app's own package, so only this app receives it.
        assertEquals("ACTION_OPEN_DETAIL " + tap.getPackageName(), detail.getAction() + " " + detail.getPackage());
        assertTrue(detail.getBooleanExtra("notify", false));
        assertEquals("1101", detail.getStringExtra("id"));
        assertTrue(tap.isFinishing());

        // Destroying main makes the next tap take the other path: it starts the splash with the
        // same extras.
        main.pause().stop().destroy();
        Intent next = nextStarted(tap(true));
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("notify", false));
        assertEquals("1101", next.getStringExtra("id"));

        // Without the id extra, the tap still finishes.
        assertTrue(tap(false).isFinishing());
    }

    @Test
    public void mainStartAsksForNotificationPermission() {
        // On start, the main screen asks for POST_NOTIFICATIONS as the only permission in the
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(launchMain()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    }

    @Test
    public void testScreenShowsItsLayout() {
        ViewGroup layout = (ViewGroup) shadowOf(open(TestActivity.class)).getContentView();
        // The first child of the content view holds the screen's title text.
        assertEquals("Test screen", ((TextView) layout.getChildAt(0)).getText().toString());
    }

    @Test
    public void newsItemJsonLeavesOutNullValues() throws Exception {
        // Only title and newsId are set; the expected JSON has no key for the other null fields,
        // while cardType and type appear as empty strings.
        NewsItem item = new NewsItem();
        item.setTitle("Storm");
        item.setNewsId("1103");
        // Both sides are parsed and printed again, so the comparison rests on keys, values and the
        // parser's key order rather than on spacing or quote style.
        assertEquals(new JSONObject("{'title':'Storm','cardType':'','type':'','newsId':'1103'}").toString(),
                new JSONObject(item.toJson()).toString());
    }

    @Test
    public void permissionAnswerReachesTheAskingFragment() {
        TestActivity activity = open(TestActivity.class);
        AskingFragment fragment = new AskingFragment();
        // commitNow attaches the fragment before PermissionHelper asks through it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        PermissionHelper.requestPermissions(fragment, permissions, 42);

        // The request goes out from the hosting activity, so its code is the activity's own, which
        // may differ from 42.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The grant is recorded and the answer is delivered to the activity as the system would
        // deliver it, with the activity's request code.
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling runs any posted step before the fragment's field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment gets back 42 and not the activity's code, which shows that the answer was
        // routed to it.
        assertEquals("42 " + permissions[0] + " " + PackageManager.PERMISSION_GRANTED, fragment.answer);
    }

    /**
     * Records the last permission answer as one string: the code, the permission names and the
     * first grant result.
     */
    public static class AskingFragment extends Fragment {
        String answer;

        @Override
        public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
            // grants[0] assumes at least one result; an empty array would throw.
            answer = code + " " + String.join(",", permissions) + " " + grants[0];
        }
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() runs the whole create, start, resume and visible sequence before the activity is
        // returned.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static HandleNotificationActivity tap(boolean withExtras) {
        // An explicit intent to HandleNotificationActivity; the id extra 1101 is what the
        // broadcast and the splash intent pass on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandleNotificationActivity.class);
        if (withExtras) {
            intent.putExtra("id", "1101");
        }
        return Robolectric.buildActivity(HandleNotificationActivity.class, intent).setup().get();
    }

    private static String started(Activity activity) {
        // Throws a NullPointerException if nothing was started, which fails the calling test.
        return nextStarted(activity).getComponent().getClassName();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void goOffline() {
        // A null active network is how these tests model being offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private static AlertDialog awaitDialog(AlertDialog previous) {
        // Compared by identity: with null any shown dialog passes, and otherwise only a different
        // dialog does.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog on screen, checked to carry the message of msgId. */
    private static AlertDialog latestDialog(int msgId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails when there is no dialog or the latest one has been dismissed.
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(msgId), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper so the steps the click posts, such as starting or finishing an
        // activity, run before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
