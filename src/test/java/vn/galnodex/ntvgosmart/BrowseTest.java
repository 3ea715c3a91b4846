/*
 * Robolectric tests that walk the browse flow against the stub server: the main screen's News and
 * Video tabs, the paged news list, the article dialog with its web view, and the player launch.
 * Each test waits with waitFor for background loads, then finds card views by class and title text
 * through cards, card and titles. Robolectric's shadows expose the next started activity and the
 * latest dialog. RequestLog captures the server's printed request lines, so a test can count and
 * inspect the API calls the app made.
 */
package vn.galnodex.ntvgosmart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ObjectAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.content.VideoChromeClient;
import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.activity.NewsListActivity;
import vn.galnodex.ntvgosmart.activity.PlayerActivity;
import vn.galnodex.ntvgosmart.activity.TestActivity;
import vn.galnodex.ntvgosmart.cardview.NewsCardView;
import vn.galnodex.ntvgosmart.cardview.NewsCategoryCardView;
import vn.galnodex.ntvgosmart.cardview.VideoCardView;
import vn.galnodex.ntvgosmart.fragment.NewsCategoryFragment;
import vn.galnodex.ntvgosmart.fragment.NewsListFragment;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.model.ItemVideo;

/**
 * Inherits the shared server and the looper helpers; each test builds its own activities.
 */
public class BrowseTest extends AppTest {

    /**
     * The news tab lists three categories, and clicking Economy opens the news list for result
     * with that category parcelled under data. The video tab lists two categories and refills its
     * grid on the main thread.
     */
    @Test
    public void newsAndVideoTabsListCategoriesThatOpenTheNewsList() {
        MainActivity main = launchMain();
        // The click shows the tab, but its categories arrive from the server on another thread,
        // hence the wait for all three cards.
        main.findViewById(R.id.layoutItemBarNews).performClick();
        View news = tab(main, "news").getView();
        waitFor(() -> titles(news, NewsCategoryCardView.class).size() == 3);
        assertEquals(List.of("Current affairs", "World", "Economy"), titles(news, NewsCategoryCardView.class));

        card(news, NewsCategoryCardView.class, "Economy").performClick();
        // Read right after the click, because Robolectric hands out each started activity only
        // once.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewsListActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(100, next.requestCode);
        // Economy's id on the server is 13, the same id that the news-list tests below pass to
        // newsList.
        assertEquals(13, ((ItemHomeCategory) next.intent.getParcelableExtra("data")).getId());

        // Browse focus must actually land inside the tab's grid frame, not just be reported as
        // taken.
        assertTrue(tab(main, "news").requestBrowseFocus());
        assertTrue(news.findViewById(R.id.grid_frame).hasFocus());

        main.findViewById(R.id.layoutItemBarVideo).performClick();
        View video = tab(main, "video").getView();
        waitFor(() -> titles(video, NewsCategoryCardView.class).size() == 2);
        assertEquals(List.of("Documentaries", "Music"), titles(video, NewsCategoryCardView.class));

        // a reload fills the grid on the main thread
        List<Thread> filledOn = new CopyOnWriteArrayList<>();
        // Registered after the first load, so only the reload's change is recorded.
        tab(main, "video").getAdapter().registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onChanged() {
                filledOn.add(Thread.currentThread());
            }
        });
        tab(main, "video").loadCategories();
        waitFor(() -> !filledOn.isEmpty());
        // The recorded thread must be the main looper's, so a reload that filled the adapter from
        // another thread fails here.
        assertSame(Looper.getMainLooper().getThread(), filledOn.get(0));
    }

    /**
     * Pages of 12 items are fetched as the selection nears the end, each page asking for items
     * older than the last item's updateAt. The short third page of 2 stops the paging, and the orb
     * closes the screen.
     */
    @Test
    public void newsListPagesByUpdateAtUntilAShortPageAndItsOrbCloses() {
        launch();
        // A baseline of parse threads left by earlier screens, so that only this screen's threads
        // are counted.
        long threads = parseThreads("NewsListActivity");
        // try-with-resources closes RequestLog, which restores System.out even when an assertion
        // fails.
        try (RequestLog log = new RequestLog()) {
            NewsListActivity activity = newsList(13, 2, "Economy", "news");
            NewsListFragment list = (NewsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentNewsList);
            assertEquals("Economy", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
            // Waits for both the adapter's first page of 12 items and the cards drawn from it.
            waitFor(() -> list.getAdapter().size() == 12 && !cards(list.getView(), NewsCardView.class).isEmpty());
            assertEquals("Economy bulletin no. 1", titles(list.getView(), NewsCardView.class).get(0));

            // a selection near the end asks for the items older than the last one
            list.setSelectedPosition(11);
            // 24 means two full pages; the 13th item is the first of the second page.
            waitFor(() -> list.getAdapter().size() == 24);
            assertEquals("Economy bulletin no. 13", ((ItemNews) list.getAdapter().get(12)).getTitle());
            list.setSelectedPosition(23);
            // 26 means the third page held only 2 items, fewer than 12, which ends the paging.
            waitFor(() -> list.getAdapter().size() == 26);
            // after the short page, a further selection asks nothing more
            list.setSelectedPosition(25);
            // Fake time, then real time, then fake time again: long enough for a delayed or
            // threaded request to appear in the log if one were made.
            advance(1000);
            sleep(300);
            advance(1000);
            List<String> asked = log.requests("article/index");
            // Three requests, one per page; the list's text is used as the failure message.
            assertEquals(asked.toString(), 3, asked.size());
            // The second request's cursor is the updateAt of the last item on the first page.
            assertTrue(asked.get(1), asked.get(1).endsWith("update_at=2024-05-18 00:00:00"));
            // each page's parse thread ends when the next one starts
            waitFor(() -> parseThreads("NewsListActivity") <= threads + 1);

            // In a news category, a card click opens the article dialog rather than the player.
            card(list.getView(), NewsCardView.class, "Economy bulletin no. 26").performClick();
            assertEquals("Economy bulletin no. 26", dialogTitle());

            // The orb finishes the activity instead of starting another one.
            activity.findViewById(R.id.title_orb).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * In a video category, clicking a card opens PlayerActivity with that item, whose id is 2101.
     */
    @Test
    public void newsListOpensAVideoOfAVideoCategoryInThePlayer() {
        launch();
        NewsListActivity activity = newsList(21, 3, "Documentaries", "video");
        View list = activity.findViewById(R.id.fragmentNewsList);
        waitFor(() -> cards(list, NewsCardView.class).size() > 1);
        sleep(100); // openPlayer drops calls within 100 ms of the screen's creation
        card(list, NewsCardView.class, "Mountains of the north").performClick();
        assertPlayerOpened(activity, "2101");
    }

    /**
     * Opening an article loads its page in the dialog's WebView and raises its view count on the
     * server. The next article reuses the same dialog and WebView, and the WebView's chrome client
     * handles full-screen video.
     */
    @Test
    public void articleDialogLoadsTheUrlReportsTheViewIsReusedAndShowsVideoFullScreen() {
        launch();
        NewsListActivity activity = newsList(11, 1, "Current affairs", "news");
        View list = activity.findViewById(R.id.fragmentNewsList);
        waitFor(() -> cards(list, NewsCardView.class).size() == 4);
        // The server-side count is read before the click; the app reports the view in the
        // background, so the test waits for the count plus one.
        int views = views("1101");

        card(list, NewsCardView.class, "Parliament passes the budget").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Parliament passes the budget", dialogTitle());
        WebView web = dialog.findViewById(R.id.webView);
        assertEquals("https://go.broadcaster.example/article/1101.html", shadowOf(web).getLastLoadedUrl());
        waitFor(() -> views("1101") == views + 1);

        dialog.dismiss();
        card(list, NewsCardView.class, "Storm footage from the coast").performClick(); // a video of a news category
        // assertSame shows that the dialog object is reused rather than rebuilt.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Storm footage from the coast", dialogTitle());
        // The reused WebView now shows the second article's page.
        assertEquals("https://go.broadcaster.example/article/1103.html", shadowOf(web).getLastLoadedUrl());

        // the page's video goes full screen over the activity and comes back; a second show hides it
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertTrue(chrome instanceof VideoChromeClient);
        // The full-screen view must be added to the window's decor view.
        View decor = activity.getWindow().getDecorView();
        View video = new View(activity);
        int[] hidden = new int[1];
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(decor, video.getParent());
        // While a view is full screen, the sensor picks the orientation; hiding returns the
        // orientation to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // The counter starts at 0. The first view's callback adds 1 and the second's adds 10, so
        // 11 shows that each callback ran exactly once.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] += 10);
        assertNull(video.getParent());
        assertEquals(11, hidden[0]); // the page is told that both views are hidden
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        chrome.onHideCustomView(); // the page's own hide, with nothing shown
        // Still 11, because a hide with nothing shown calls no callback.
        assertEquals(11, hidden[0]);
    }

    /**
     * VideoCardView needs an activity context, so an empty TestActivity is built; the card must
     * then show the item's title.
     */
    @Test
    public void videoCardShowsItsItem() {
        VideoCardView card = new VideoCardView(Robolectric.buildActivity(TestActivity.class).setup().get()) {
        };
        card.setData(new ItemVideo("v1", "Gala night", "Highlights.", "", null, "3 days ago", ""));
        assertEquals(List.of("Gala night"), titles(card, VideoCardView.class));
    }

    /** Collects the stub server's request log lines ("stub: GET /api/...") while open. */
    static final class RequestLog extends PrintStream {
        /**
         * The stream to restore on close.
         */
        private final PrintStream original;
        private final List<String> lines = new ArrayList<>();

        /**
         * Writes through to the real System.out with autoflush and installs itself as System.out,
         * so the server's prints pass through it.
         */
        RequestLog() {
            super(System.out, true);
            original = System.out;
            System.setOut(this);
        }

        @Override
        public void print(String s) {
            // Server threads print while the test reads, so both sides lock lines.
            synchronized (lines) {
                lines.add(s);
            }
            super.print(s);
        }

        /**
         * Returns, in print order, the lines that start with the GET prefix for that endpoint;
         * each line keeps its query string.
         */
        List<String> requests(String endpoint) {
            List<String> found = new ArrayList<>();
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith("stub: GET /api/" + endpoint)) {
                        found.add(line);
                    }
                }
            }
            return found;
        }

        @Override
        public void close() {
            // Only restores System.out. It does not close the wrapped stream, which is the real
            // System.out.
            System.setOut(original);
        }
    }

    /** The view count of an article of category 11, as the server answers it. */
    private static int views(String id) {
        try (InputStream in = new URL("https://go.broadcaster.example/api/article/index?category_id=11").openStream()) {
            JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("result").getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (id.equals(data.getJSONObject(i).getString("id"))) {
                    return data.getJSONObject(i).getInt("views");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no article " + id);
    }

    /**
     * Opens the news list as the main screen would, with an ItemHomeCategory under data. Only id,
     * style, title and type are given; the other arguments are empty.
     */
    private static NewsListActivity newsList(int id, int style, String title, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsListActivity.class);
        intent.putExtra("data", new ItemHomeCategory(id, style, "", title, "", type, "", "", "", "", "", false));
        return Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
    }

    /**
     * Finds a NewsCategoryFragment by the type string in its arguments, and fails the test if none
     * matches.
     */
    private static NewsCategoryFragment tab(MainActivity main, String type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsCategoryFragment && type.equals(f.getArguments().getString("type"))) {
                return (NewsCategoryFragment) f;
            }
        }
        throw new AssertionError("no " + type + " tab");
    }

    /** The title of the article dialog, which must be showing. */
    static String dialogTitle() {
        // getLatestDialog returns the most recent dialog, so the title read is that of the last
        // card clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString();
    }

    /**
     * The player must be started for result with request code 101 and the item's ItemNews parcel
     * under data.
     */
    static void assertPlayerOpened(android.app.Activity activity, String id) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);
        assertEquals(id, ((ItemNews) next.intent.getParcelableExtra("data")).getId());
    }

    /**
     * Searches depth-first in child order, so cards come back in layout order. A matching view's
     * own children are not searched.
     */
    static <T extends View> List<T> cards(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(cards(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return found;
    }

    /**
     * Returns the first card of that class whose textTitle matches exactly; the failure message
     * lists the titles that were found.
     */
    static View card(View root, Class<? extends View> cls, String title) {
        for (View card : cards(root, cls)) {
            if (title.equals(((TextView) card.findViewById(R.id.textTitle)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + title + " in " + titles(root, cls));
    }

    /**
     * Every matched card must have a textTitle view, or this throws.
     */
    static List<String> titles(View root, Class<? extends View> cls) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(root, cls)) {
            titles.add(((TextView) card.findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }
}
