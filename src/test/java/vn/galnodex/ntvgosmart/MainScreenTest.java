/*
 * Robolectric tests of the main screen as reached from the splash: left bar navigation over the
 * pager, the exit prompt, the search field, Home's live player and cards, Live's hiding of the
 * rest of the screen, and the radio player. Each test opens MainActivity through openMain(), which
 * drains the splash's queued start so that later getNextStartedActivityForResult checks see only
 * what the test itself caused. Data arrives asynchronously from the stubbed server, so the tests
 * move the clock with advance() and poll with waitFor() before asserting. The helpers at the end
 * read player URIs, card titles and view nesting, and find MenuCardViews by a depth-first walk of
 * the decor view.
 */
package vn.galnodex.ntvgosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.activity.NewsListActivity;
import vn.galnodex.ntvgosmart.activity.PlayerActivity;
import vn.galnodex.ntvgosmart.activity.SearchActivity;
import vn.galnodex.ntvgosmart.cardview.MenuCardView;
import vn.galnodex.ntvgosmart.fragment.HomeFragment;
import vn.galnodex.ntvgosmart.fragment.MenuFragment;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;
import vn.galnodex.ntvgosmart.model.ItemNews;

/**
 * J3 main screen, J4 Home, J5 Live and J10 Radio, driven from the splash through MainActivity.
 */
public class MainScreenTest extends AppTest {
    /**
     * Base of the stubbed server's URLs for the media, articles and images checked below.
     */
    private static final String HOST = "https://go.broadcaster.example";

    /** Granted, so the main screen's permission request (J14) starts no activity here. */
    @Before
    public void grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void leftBarItemsMoveThePager() {
        MainActivity main = openMain();
        int[] items = {R.id.layoutItemBarHome, R.id.layoutItemBarLive, R.id.layoutItemBarNews,
                R.id.layoutItemBarVideo, R.id.layoutItemBarRadio, R.id.layoutItemBarReplay};
        String[] labels = {"Home", "Live", "News", "Video", "Radio", "Replay"};
        for (int i = 0; i < items.length; i++) {
            ViewGroup item = main.findViewById(items[i]);
            assertEquals(labels[i], ((TextView) item.getChildAt(0)).getText().toString());
        }
        View search = main.findViewById(R.id.editSearch);
        // The search field sits inside the header bar, which the Live test expects to hide.
        assertTrue(isInside(search, main.findViewById(R.id.layoutHeaderBar)));
        ViewPager pager = main.findViewById(R.id.pager);
        // Five pages serve six bar items, because Live keeps page 0, which it shares with Home.
        assertEquals(5, pager.getAdapter().getCount());

        // tabs 3, 4, 5, 6 and 0 show pages 1, 2, 3, 4 and 0
        int[] clicked = {R.id.layoutItemBarNews, R.id.layoutItemBarVideo, R.id.layoutItemBarRadio,
                R.id.layoutItemBarReplay, R.id.layoutItemBarHome};
        int[] pages = {1, 2, 3, 4, 0};
        for (int i = 0; i < clicked.length; i++) {
            main.findViewById(clicked[i]).performClick();
            // A short advance lets the page change settle before the current item is read.
            advance(100);
            assertEquals(pages[i], pager.getCurrentItem());
            // A click marks its item selected as well as moving the pager.
            assertTrue(main.findViewById(clicked[i]).isSelected());
        }
    }

    @Test
    public void backOnHomeAsksToExitAndExitFinishes() {
        MainActivity main = openMain();
        // onKeyUp returns true: Back on Home is consumed by showing the prompt instead of
        // finishing.
        assertTrue(back(main));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.exit_msg), shadowOf(dialog).getMessage().toString());
        assertFalse(main.isFinishing());
        // The exit action sits on the negative button, labelled with the exit string.
        assertEquals(main.getString(R.string.exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        advance(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchFieldRejectsEmptyKeywordAndOpensSearchWithKeyword() {
        MainActivity main = openMain();
        EditText search = main.getSearchEdit();
        search.setText("");
        // The editor action is fired directly, as the keyboard's search key would fire it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_keyword_empty), shadowOf(dialog).getMessage().toString());
        // Nothing is queued, because openMain drained the splash's start.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        search.setText("bulletin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 100 is also used for the category list; the player uses 101.
        assertEquals(100, started.requestCode);
        assertEquals("bulletin", started.intent.getStringExtra("data"));
    }

    @Test
    public void homePlaysLiveChannelAndShowsMenuAndFeaturedCards() {
        MainActivity main = openMain();
        StyledPlayerView playerView = main.findViewById(R.id.playerView);
        // The player exists only after the config and channel data have loaded, so the test polls
        // for it.
        waitFor(() -> playerView.getPlayer() != null);
        assertEquals(HOST + "/media/live-101.wav", uri(playerView));

        advance(200);
        View video1 = main.findViewById(R.id.layoutHomeVideo1);
        View video2 = main.findViewById(R.id.layoutHomeVideo2);
        // Three category cards and a filled title on the second video card mark the end of Home's
        // loading.
        waitFor(() -> cards(main).size() == 3 && !title(video2).isEmpty());
        assertEquals("Current affairs", title(cards(main).get(0)));
        assertEquals("Documentaries", title(cards(main).get(1)));
        assertEquals("World", title(cards(main).get(2)));
        assertEquals("Mountains of the north", title(video1));
        assertEquals("Parliament passes the budget", title(video2));

        // a refresh parses on a new thread and ends the one before
        long threads = parseThreads("MainActivity");
        MenuFragment menu = menu(main);
        // A one-element array, so that the anonymous observer can set it.
        boolean[] shown = new boolean[1];
        menu.getAdapter().registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onChanged() {
                shown[0] = true;
            }
        });
        menu.fetchHomeData();
        waitFor(() -> shown[0]);
        // A count back at or below the baseline means the earlier parse thread ended instead of
        // running beside the new one.
        waitFor(() -> parseThreads("MainActivity") <= threads);
    }

    @Test
    public void homeCategoryOpensNewsListAndCardsOpenArticleAndPlayer() {
        MainActivity main = openMain();
        advance(200);
        waitFor(() -> cards(main).size() == 3
                && !title(main.findViewById(R.id.layoutHomeVideo2)).isEmpty());

        // The first card is Current affairs; clicking it opens the news list for a result, with
        // the category as a parcelable extra.
        cards(main).get(0).performClick();
        IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewsListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(100, list.requestCode);
        ItemHomeCategory category = list.intent.getParcelableExtra("data");
        assertEquals(11, category.getId());
        assertEquals("Current affairs", category.getTitle());

        // the news card (1101) opens the article dialog with the article's page
        main.findViewById(R.id.layoutHomeVideo2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.webView);
        assertEquals(HOST + "/article/1101.html", shadowOf(webView).getLastLoadedUrl());
        dialog.dismiss();
        // The article showed only in a dialog, so no activity was queued.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // the video card (2101) opens the player
        main.findViewById(R.id.layoutHomeVideo1).performClick();
        IntentForResult player = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        // Player requests use code 101, distinct from the list's 100.
        assertEquals(101, player.requestCode);
        assertEquals("2101", ((ItemNews) player.intent.getParcelableExtra("data")).getId());
    }

    @Test
    public void liveHidesMenuCardsHeaderAndThenTheBar() {
        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.pager);
        View bar = main.findViewById(R.id.layoutLeftBar);
        View header = main.findViewById(R.id.layoutHeaderBar);
        View menu = main.findViewById(R.id.layoutMenu);
        View cards = main.findViewById(R.id.layoutHomeVideo);
        // Lets Home finish its first load before switching.
        advance(1000);

        main.findViewById(R.id.layoutItemBarLive).performClick();
        advance(500);
        // Half a second after the Live click, the menu, cards and header are hidden while the bar
        // stays and the pager remains on page 0.
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, cards.getVisibility());
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, pager.getCurrentItem());
        // After 3000 ms more, the bar hides as well.
        advance(3000);
        assertEquals(View.GONE, bar.getVisibility());

        // bar hidden: Back returns to Home
        back(main);
        advance(1000);
        // With the bar hidden, one Back goes straight to Home and brings every part back.
        assertTrue(main.getHomeItem().isSelected());
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // bar shown: the first Back only hides it, the next one goes Home
        main.findViewById(R.id.layoutItemBarLive).performClick();
        advance(500);
        back(main);
        advance(500);
        assertEquals(View.GONE, bar.getVisibility());
        // Live is still selected after the first Back, so that press did not leave Live.
        assertTrue(main.findViewById(R.id.layoutItemBarLive).isSelected());
        back(main);
        advance(1000);
        assertTrue(main.getHomeItem().isSelected());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * Native graphics mode gives decoded bitmaps real pixel data, which the pixel comparison at
     * the end relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radioPlaysFirstRadioChannelWithItsArtwork() throws Exception {
        MainActivity main = openMain();
        StyledPlayerView radio = main.findViewById(R.id.playerViewRadio);
        // Opening the radio page is what gives its player view a player.
        main.findViewById(R.id.layoutItemBarRadio).performClick();
        waitFor(() -> radio.getPlayer() != null);
        assertEquals(HOST + "/media/radio-201.wav", uri(radio));

        ImageView artwork = radio.findViewById(R.id.exo_artwork);
        // the player's thread runs on the app's clock: move it on until the stream is ready
        waitFor(() -> {
            advance(100);
            return artwork.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(View.VISIBLE, artwork.getVisibility());
        Bitmap shown = ((BitmapDrawable) artwork.getDrawable()).getBitmap();
        Bitmap expected;
        try (InputStream in = new URL(HOST + "/img/ch201.png").openStream()) {
            expected = BitmapFactory.decodeStream(in);
        }
        // Only the pixel at (0, 0) is compared between the shown artwork and the stub's image.
        assertEquals(expected.getPixel(0, 0), shown.getPixel(0, 0));
    }

    /**
     * Finds the HomeFragment among the activity's fragments and takes the MenuFragment from its
     * child manager by the fragmentMenu container id; the test fails if Home is not attached.
     */
    private static MenuFragment menu(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                return (MenuFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragmentMenu);
            }
        }
        throw new AssertionError("no Home");
    }

    /** The main screen as the splash opens it, with the splash's own start already taken. */
    private static MainActivity openMain() {
        MainActivity main = launchMain();
        // Each call pops one queued start, and the empty loop ends when the queue is empty.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the splash's start of this screen
        }
        return main;
    }

    private static boolean back(MainActivity main) {
        // Calls onKeyUp directly with a Back up event and returns whether the activity consumed
        // it.
        return main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String uri(StyledPlayerView view) {
        // Throws if the player has no current media item.
        return view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static String title(View card) {
        // Each card reads its title from a textTitle child.
        return ((TextView) card.findViewById(R.id.textTitle)).getText().toString();
    }

    private static boolean isInside(View view, View parent) {
        // Walks up the parent chain, starting with the view itself, until a parent is not a View,
        // which happens above the root.
        for (Object p = view; p instanceof View; p = ((View) p).getParent()) {
            if (p == parent) {
                return true;
            }
        }
        return false;
    }

    private static List<MenuCardView> cards(MainActivity main) {
        List<MenuCardView> out = new ArrayList<>();
        // Starts from the decor view, so cards in any fragment of the window are found.
        collect(main.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<MenuCardView> out) {
        // A MenuCardView is collected without looking at its children, so cards nested inside it
        // would not be counted.
        if (v instanceof MenuCardView) {
            out.add((MenuCardView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
