package vn.galnodex.ntvgosmart;

import static org.junit.Assert.*;
import static vn.galnodex.ntvgosmart.BrowseTest.assertPlayerOpened;
import static vn.galnodex.ntvgosmart.BrowseTest.card;
import static vn.galnodex.ntvgosmart.BrowseTest.cards;
import static vn.galnodex.ntvgosmart.BrowseTest.dialogTitle;
import static vn.galnodex.ntvgosmart.BrowseTest.titles;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import vn.galnodex.ntvgosmart.activity.SearchActivity;
import vn.galnodex.ntvgosmart.cardview.NewsCardView;

public class SearchTest extends AppTest {

    @Test
    public void theKeywordIsSearchedAndItsResultsOpenTheDialogOrThePlayer() {
        SearchActivity activity;
        try (BrowseTest.RequestLog log = new BrowseTest.RequestLog()) {
            activity = search("delta");
            advance(2000);
            waitFor(() -> !log.requests("article/search").isEmpty());
            assertEquals(List.of("stub: GET /api/article/search keyword=delta&page=1&content_type=all&type=all&category_id=-1"),
                    log.requests("article/search"));
        }
        View screen = activity.findViewById(R.id.fragmentSearch);
        waitFor(() -> cards(screen, NewsCardView.class).size() == 2);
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
        waitFor(() -> activity.getString(R.string.search_result_empty).equals(header(screen)));
        assertTrue(cards(screen, NewsCardView.class).isEmpty());

        View editor = activity.findViewById(R.id.lb_search_text_editor);
        assertFalse(editor.isFocused());
        // no speech recognition here, so the key focuses the text
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)));
        assertTrue(editor.isFocused());
    }

    /** Opens the search screen as MainActivity does, with the keyword under "data". */
    private static SearchActivity search(String keyword) {
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.putExtra("data", keyword);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static String header(View screen) {
        View header = screen.findViewById(R.id.row_header);
        return header == null ? null : ((TextView) header).getText().toString();
    }
}
