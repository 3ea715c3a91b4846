/*
 * Robolectric tests of the search screen against the stub server. screen builds a SearchActivity
 * from an intent carrying the keyword, and search also runs it through setup. Each test then moves
 * the clock on so the keyword's search goes out, and checks the results row, its cards, or that
 * late work is dropped. holdSearches installs a process-wide ResponseCache that blocks search
 * requests on a latch. Every test that uses it must open the latch and reset the default cache in
 * finally, or later connections in the same JVM would still pass through it.
 */
package vn.galnodex.ntvgosmart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vn.galnodex.ntvgosmart.BrowseTest.assertPlayerOpened;
import static vn.galnodex.ntvgosmart.BrowseTest.card;
import static vn.galnodex.ntvgosmart.BrowseTest.cards;
import static vn.galnodex.ntvgosmart.BrowseTest.dialogTitle;
import static vn.galnodex.ntvgosmart.BrowseTest.titles;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import vn.galnodex.ntvgosmart.activity.SearchActivity;
import vn.galnodex.ntvgosmart.cardview.NewsCardView;
import vn.galnodex.ntvgosmart.fragment.SearchFragment;

public class SearchTest extends AppTest {

    @Test
    public void theKeywordIsSearchedAndItsResultsOpenTheDialogOrThePlayer() {
        SearchActivity activity;
        // The try block ends once the request is checked; the card, header and dialog checks below
        // do not use the log.
        try (BrowseTest.RequestLog log = new BrowseTest.RequestLog()) {
            activity = search("delta");
            advance(2000);
            // Moving the clock on need not put the request in the log at once, so the test polls
            // until it arrives before comparing.
            waitFor(() -> !log.requests("article/search").isEmpty());
            // Exactly one request is expected, with its parameters in the order the app sent them.
            // The stub logs them in that order, since parseForm fills a LinkedHashMap, and page=1
            // is the first page of results.
            assertEquals(List.of("stub: GET /api/article/search keyword=delta&page=1&content_type=all&type=all&category_id=-1"),
                    log.requests("article/search"));
        }
        View screen = activity.findViewById(R.id.fragmentSearch);
        waitFor(() -> cards(screen, NewsCardView.class).size() == 2);
        // The two articles come in the stub's newest-first order, so changing their publish dates
        // in the catalogue changes this list.
        assertEquals(List.of("Folk songs of the delta", "Floods in the river delta"), titles(screen, NewsCardView.class));
        assertEquals(activity.getString(R.string.search_result), header(screen));

        card(screen, NewsCardView.class, "Floods in the river delta").performClick();
        assertEquals("Floods in the river delta", dialogTitle());
        sleep(100); // openPlayer drops calls within 100 ms of the screen's creation
        card(screen, NewsCardView.class, "Folk songs of the delta").performClick();
        assertPlayerOpened(activity, "2202");
    }

    @Test
    public void aKeywordWithoutMatchShowsTheEmptyRowAndTheSearchKeyFocusesTheText() {
        SearchActivity activity = search("zzzz");
        View screen = activity.findViewById(R.id.fragmentSearch);
        advance(2000);
        // With no result there is no card to wait for, so the test waits for the header text to
        // switch to the empty message. header gives null until the row exists, and equals then
        // simply returns false.
        waitFor(() -> activity.getString(R.string.search_result_empty).equals(header(screen)));
        assertTrue(cards(screen, NewsCardView.class).isEmpty());

        View editor = activity.findViewById(R.id.lb_search_text_editor);
        // This is checked first, so the focus afterwards can only have come from the search key.
        assertFalse(editor.isFocused());
        // no speech recognition here, so the key focuses the text
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)));
        assertTrue(editor.isFocused());
    }

    @Test
    public void clearingTheKeywordDropsTheSearchInFlight() {
        // From here every search request blocks until the latch opens, which keeps the keyword's
        // search in flight.
        CountDownLatch held = holdSearches();
        SearchFragment fragment;
        try {
            SearchActivity activity = search("delta");
            fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentSearch);
            advance(2000); // the keyword's search is sent
            fragment.onQueryTextChange("");
            advance(1000);
        } finally {
            // The latch is opened before the cache is reset, so the held request goes on and its
            // answer does arrive. The finally block undoes both even when a step above throws.
            held.countDown();
            ResponseCache.setDefault(null);
        }
        sleep(500); // its answer would have come by now
        // This runs whatever the released answer posted to the main thread; an empty adapter shows
        // that the late answer was ignored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fragment.getResultsAdapter().size());
    }

    @Test
    public void leavingTheSearchScreenDropsItsPendingWork() {
        // within the 1 s before the keyword is searched (resumed but not made visible, which
        // would move the clock on)
        screen("delta").create().start().resume().pause().stop().destroy();
        // This moves the clock past the point where the keyword's search would fire. The test has
        // no assertions, and this part passes as long as nothing left pending by the destroyed
        // screen throws.
        advance(1000);

        // with the answer parsed but not yet shown
        CountDownLatch held = holdSearches();
        ActivityController<SearchActivity> opened;
        try {
            opened = screen("delta").setup();
            advance(2000);
        } finally {
            held.countDown();
            ResponseCache.setDefault(null);
        }
        // Polls in real time, for up to 15 s, until the released answer has queued work on the
        // main looper. If nothing arrives in time, the test goes on without failing.
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // The screen is torn down while that work is still queued, and idle then runs it after the
        // destroy.
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds every search request until the returned latch opens. */
    private static CountDownLatch holdSearches() {
        CountDownLatch held = new CountDownLatch(1);
        // HttpURLConnection consults the default ResponseCache before sending, so blocking in get
        // holds the request back. Only paths ending in article/search wait; every other request
        // passes straight through.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
                try {
                    if (uri.getPath().endsWith("article/search")) {
                        held.await();
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait fails that connection with an IOException instead of
                    // letting the request go out.
                    throw new IOException(e);
                }
                // No cached answer is given, so once released the request goes to the server as
                // usual.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        return held;
    }

    /** Opens the search screen as MainActivity does, with the keyword under "data". */
    private static SearchActivity search(String keyword) {
        return screen(keyword).setup().get();
    }

    private static ActivityController<SearchActivity> screen(String keyword) {
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.putExtra("data", keyword);
        return Robolectric.buildActivity(SearchActivity.class, intent);
    }

    private static String header(View screen) {
        View header = screen.findViewById(R.id.row_header);
        // Gives null while the results row has no header, which the callers' equals comparisons
        // treat as no match.
        return header == null ? null : ((TextView) header).getText().toString();
    }
}
