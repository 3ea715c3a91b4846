/*
 * Robolectric tests that open PlayerActivity the way the app does, check what it shows and plays,
 * and check how its buttons, keys, subtitles, artwork, headers and error retry behave. An item
 * goes under the "data" extra, the intent is passed through a Parcel, and the activity is built
 * and set up. Assertions then read the ExoPlayer held by the StyledPlayerView. Articles are
 * fetched from the catalogue and parsed with the app's JsonParser, and tests that fetch one call
 * launch() or launchMain() first. player(...) waits until the view has a player with a current
 * media item, and nearly every check goes through it.
 */
package vn.galnodex.ntvgosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.content.ContentLoader;
import app.content.JsonParser;
import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.activity.PlayerActivity;
import vn.galnodex.ntvgosmart.fragment.PlayVideoFragment;
import vn.galnodex.ntvgosmart.fragment.PlayerFragment;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.model.ItemSchedule;
import vn.galnodex.ntvgosmart.model.ItemVideo;

/**
 * J9: the player, opened through BaseActivity.openPlayer, and the rules PlayerActivity and
 * PlayerFragment apply.
 */
public class PlayerTest extends AppTest {
    /**
     * Prefix of every expected media URI; URIs are compared as full strings, so a change here must
     * match what the catalogue returns.
     */
    private static final String MEDIA = "https://go.broadcaster.example/media/";

    @Test
    public void openPlayerPlaysEachItemKind() throws Exception {
        MainActivity main = launchMain();
        ItemNews news = article("2104");
        // The last argument is the link the player must play for this slot, as the third row of
        // the case table below shows.
        ItemSchedule slot = new ItemSchedule("101-20240520-1", 1, "06:00", "09:00", "Morning news",
                "News, weather and traffic.", false, true, "", MEDIA + "replay-morning.wav");
        ItemVideo video = new ItemVideo("v1", "Gala night", "Highlights.", MEDIA + "opera.wav", null, "", "");
        // Each row is {item, expected title, expected description, expected playing URI}, covering
        // a news article, a schedule slot and a video.
        Object[][] cases = {
                {news, "Rice harvest", "A year in a farming village.", MEDIA + "harvest.wav"},
                {slot, "Morning news", "News, weather and traffic.", MEDIA + "replay-morning.wav"},
                {video, "Gala night", "Highlights.", MEDIA + "opera.wav"}};
        for (Object[] c : cases) {
            sleep(150); // openPlayer drops a call within 100 ms of the previous one
            main.openPlayer(c[0]);
            // getNextStartedActivityForResult removes the intent it returns, so each loop pass
            // sees only the start caused by its own openPlayer call.
            ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(101, sent.requestCode);
            assertEquals(PlayerActivity.class.getName(), sent.intent.getComponent().getClassName());
            // The intent is rebuilt from a Parcel before the activity is built, so each item kind
            // must survive writeToParcel and be read back the way a real activity switch reads it.
            PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, parcelled(sent.intent)).setup().get();
            assertEquals(c[1], text(player, R.id.textTitle));
            assertEquals(c[2], text(player, R.id.textDescription));
            assertEquals(c[3], playingUri(player));
        }
    }

    @Test
    public void youtubeLinkPicksItag22OrMergesVideoAndAudioOrFallsBack() throws Exception {
        launch();
        assertEquals(MEDIA + "clip22-720.wav", playingUri(play(article("2101"))));

        Player merged = player(play(article("2102")));
        // Track groups exist only once the player has prepared the media, so the count is checked
        // after this wait.
        waitFor(() -> merged.getCurrentTracks().getGroups().size() > 0);
        assertEquals(MEDIA + "clip135-video.wav", merged.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(2, merged.getCurrentTracks().getGroups().size()); // video 135 + audio 140

        assertEquals(MEDIA + "temple.wav", playingUri(play(article("2103"))));
    }

    @Test
    public void formatTimeShowsMinutesHoursOrDashes() {
        // A local subclass reaches formatTime without hosting the fragment in an activity.
        class Clock extends PlayerFragment {
            String show(long ms) {
                return formatTime(ms);
            }
        }
        Clock clock = new Clock();
        // Worked values: -1 gives dashes; 125000 ms is 125 s, which is 2 min 5 s, giving "02:05";
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, giving "01:02:05" with an hours field.
        assertEquals("--:--", clock.show(-1));
        assertEquals("02:05", clock.show(125000));
        assertEquals("01:02:05", clock.show(3725000));
    }

    @Test
    public void playPauseAndSeekButtonsStayWithinTheMedia() throws Exception {
        launch();
        PlayerActivity activity = play(article("2104"));
        Player player = player(activity);
        // Article 2104's media lasts 2000 ms, which makes both seek steps below reach an end.
        waitFor(() -> player.getDuration() == 2000);
        waitFor(() -> "00:02".equals(text(activity, R.id.textTimeEnd))); // the 1 s position timer
        View play = activity.findViewById(R.id.buttonMediaPlay);
        // This item has no subtitles, so the subtitle button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSelectSubTitle).getVisibility());

        // Playback starts with the play button selected. A click pauses it, the media key resumes
        // it, and a second click pauses again, so playback doesn't move the position during the
        // seek checks.
        assertTrue(play.isSelected() && player.getPlayWhenReady());
        play.performClick();
        assertFalse(play.isSelected() || player.getPlayWhenReady());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(play.isSelected() && player.getPlayWhenReady());
        play.performClick();

        // 2 s media: every step reaches an end (ExoPlayer also clamps, and keeps the end at 1999)
        View rewind = activity.findViewById(R.id.buttonMediaRewind);
        View forward = activity.findViewById(R.id.buttonMediaForward);
        rewind.performClick();
        // From anywhere inside 2 s, one rewind step lands on 0 and one forward step lands at the
        // end.
        assertEquals(0, player.getCurrentPosition());
        forward.performClick();
        assertEquals(2000, player.getCurrentPosition(), 1);
        // Long clicks are held to the same two ends as single clicks.
        rewind.performLongClick();
        assertEquals(0, player.getCurrentPosition());
        forward.performLongClick();
        assertEquals(2000, player.getCurrentPosition(), 1);
    }

    @Test
    public void subtitleChooserListsLanguageNamesAndSelectsTheTrack() {
        launch();
        // Two subtitle entries, each with a language code and an .srt source.
        String subtitles = "[{\"language\":\"en\",\"src\":\"" + MEDIA + "x.srt\"},"
                + "{\"language\":\"fr\",\"src\":\"" + MEDIA + "y.srt\"}]";
        PlayerActivity activity = play(new ItemVideo("v2", "Film", "", MEDIA + "opera.wav", subtitles, "", ""));
        View button = activity.findViewById(R.id.buttonSelectSubTitle);
        // The button is shown only because this item carries subtitles.
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Choose subtitles", ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString());
        ListView list = dialog.findViewById(R.id.listContent);
        assertEquals(2, list.getAdapter().getCount());
        // Rows show language names made from the codes: "en" becomes "English" and "fr" becomes
        // "français".
        assertEquals("English", rowTitle(list, 0));
        assertEquals("français", rowTitle(list, 1));

        Player player = player(activity);
        // The first subtitle track is selected before any choice is made.
        waitFor(() -> "en".equals(subtitleLanguage(player)));
        // Clicking row 1 must close the dialog and switch the selected text track to "fr".
        list.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        waitFor(() -> "fr".equals(subtitleLanguage(player)));
    }

    @Test
    public void audioNewsShowsItsImageAsArtwork() throws Exception {
        launch();
        // Article 2105 is audio news, so its image is expected as the player's artwork.
        PlayerActivity activity = play(article("2105"));
        StyledPlayerView view = activity.findViewById(R.id.playerView);
        // The artwork is set only after the image loads, so the test waits for it.
        waitFor(() -> view.getDefaultArtwork() != null);
        ImageView artwork = view.findViewById(R.id.exo_artwork);
        assertEquals(View.VISIBLE, artwork.getVisibility());
        assertSame(view.getDefaultArtwork(), artwork.getDrawable());
    }

    @Test
    public void playerRequestsCarryTheConfigHeaders() throws Exception {
        launch();
        Map<String, String> received = new HashMap<>();
        // Port 0 picks a free port; the handler records the header value the data source sends.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.put("X-Header-Name", exchange.getRequestHeaders().getFirst("X-Header-Name"));
            // A 1-byte length and one written byte give open() a complete answer.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('x');
            exchange.close();
        });
        server.start();
        try {
            // The factory comes from a fragment that is not attached, so the headers can come only
            // from the config loaded by launch().
            DataSource source = new PlayVideoFragment().createDataSourceFactory().createDataSource();
            source.open(new DataSpec(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/media")));
            source.close();
        } finally {
            server.stop(0);
        }
        assertEquals("ntvgo-androidtv", received.get("X-Header-Name"));
    }

    @Test
    public void aPausedPlayerRetriesNothing() throws Exception {
        launch();
        ActivityController<PlayerActivity> screen = playing(article("2104"));
        Player player = player(screen.get());
        PlayerFragment fragment = (PlayerFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // The IO error schedules a retry after a delay. Pausing before that delay runs, then
        // finding the same player still on the view, shows that a paused screen is not rebuilt.
        fragment.onPlayerError(new PlaybackException("lost", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        screen.pause();
        advance(2000); // the retry's delay
        assertSame(player, ((StyledPlayerView) screen.get().findViewById(R.id.playerView)).getPlayer());
    }

    @Test
    public void menuTogglesControllerAndBackHidesItThenCloses() throws Exception {
        launch();
        PlayerActivity activity = play(article("2104"));
        View controller = activity.findViewById(R.id.layoutMediaController);
        assertEquals(View.VISIBLE, controller.getVisibility());
        key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, controller.getVisibility());
        key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, controller.getVisibility());

        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, controller.getVisibility());
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The article as the catalogue lists it, parsed by the app's parser. */
    private static ItemNews article(String id) throws Exception {
        // The category id is the article id's first two characters; for example, "2104" is listed
        // under category "21".
        URL url = new URL(ContentLoader.buildUrl("article/index?category_id=" + id.substring(0, 2)));
        JSONObject answer = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
        // The parsed list is read from result.data, and the first item whose id matches is
        // returned; if none matches, the test fails with an AssertionError.
        for (ItemNews item : JsonParser.parseNewsList(JsonParser.getArray(JsonParser.getObject(answer, "result"), "data"))) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        throw new AssertionError("no article " + id);
    }

    /** PlayerActivity started as openPlayer starts it, the item under "data". */
    private static PlayerActivity play(Parcelable item) {
        return playing(item).get();
    }

    private static ActivityController<PlayerActivity> playing(Parcelable item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("data", item);
        // setup() takes the activity through create, start and resume before the caller reads it.
        return Robolectric.buildActivity(PlayerActivity.class, parcelled(intent)).setup();
    }

    /** The intent after a trip through a Parcel, as between two activities. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so the position is set back to 0 before
        // the copy is read.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static Player player(PlayerActivity activity) {
        StyledPlayerView view = activity.findViewById(R.id.playerView);
        // The wait covers both the player and its current media item, since callers read the media
        // item's URI right away.
        waitFor(() -> view.getPlayer() != null && view.getPlayer().getCurrentMediaItem() != null);
        return view.getPlayer();
    }

    private static String playingUri(PlayerActivity activity) {
        return player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static String subtitleLanguage(Player player) {
        // Returns the language of the first selected text track group, or null when no text track
        // is selected.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) {
                return group.getTrackFormat(0).language;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowTitle(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so the title is read without
        // laying out the list.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textTitle)).getText().toString();
    }

    /** A key released on the activity, then time for the controller's animation. */
    private static void key(PlayerActivity activity, int code) {
        // The 1000 ms advance lets the controller's show or hide finish before visibility is
        // checked.
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        advance(1000);
    }
}
