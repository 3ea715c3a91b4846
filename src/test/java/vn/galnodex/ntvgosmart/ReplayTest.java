/*
 * Robolectric tests of the Replay tab: its date label, its schedule grid for channel 101, the date
 * picker dialog and what a clicked slot opens. openReplay must run first, because it launches
 * MainActivity, clears earlier started activities, clicks the Replay item and stores the fragment
 * and its list child in the fields the helpers read. slotsOf waits until the list adapter holds
 * the chosen date's seven slots. clickSlot clicks a slot and returns the ItemSchedule that
 * PlayerActivity was started with under "data".
 */
package vn.galnodex.ntvgosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.activity.PlayerActivity;
import vn.galnodex.ntvgosmart.fragment.ReplayFragment;
import vn.galnodex.ntvgosmart.fragment.ReplayFragmentListContent;
import vn.galnodex.ntvgosmart.model.ItemSchedule;

/**
 * J11: the Replay tab, its schedule grid, its date picker and what a slot plays.
 */
public class ReplayTest extends AppTest {
    private MainActivity main;
    private ReplayFragment replay;
    /**
     * The child fragment holding the schedule grid; it is set by openReplay.
     */
    private ReplayFragmentListContent list;

    @Test
    public void replayTabListsTodayAndPlaysTheLiveSlot() {
        openReplay();
        LocalDate today = LocalDate.now();
        assertEquals("Select date: " + today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), label());
        ObjectAdapter slots = slotsOf(today); // channel 101's programme for the dateplay asked

        // Ends as the index of the last live slot in the list, or -1 if there is none.
        int live = -1;
        for (int i = 0; i < slots.size(); i++) {
            if (((ItemSchedule) slots.get(i)).isLive()) {
                live = i;
            }
        }
        VerticalGridView grid = list.getView().findViewById(R.id.browse_grid);
        // After loading, the grid's selection sits on the live slot.
        assertEquals(live, grid.getSelectedPosition());

        ItemSchedule played = clickSlot(live);
        assertEquals("https://go.broadcaster.example/media/live-101.wav", played.getLink());
    }

    @Test
    public void datePickerDayCountFollowsMonthAndLeapYear() {
        openReplay();
        main.findViewById(R.id.layoutSelectDate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker day = dialog.findViewById(R.id.pickerDay);
        NumberPicker month = dialog.findViewById(R.id.pickerMonth);
        NumberPicker year = dialog.findViewById(R.id.pickerYear);
        // Setting a picker's value in code does not call its listener, so the test calls the month
        // listener itself after each change.
        NumberPicker.OnValueChangeListener monthChanged = shadowOf(month).getOnValueChangeListener();
        // {year, month, days}; the listener reads the year picker, so the year is set first. The
        // picker spans 2018-2068, so century years (2000, 2100) can't be chosen.
        int[][] cases = {{2023, 4, 30}, {2023, 6, 30}, {2023, 9, 30}, {2023, 11, 30},
                {2023, 1, 31}, {2023, 3, 31}, {2023, 5, 31}, {2023, 7, 31}, {2023, 8, 31}, {2023, 10, 31}, {2023, 12, 31},
                {2023, 2, 28}, {2024, 2, 29}, {2068, 2, 29}};
        for (int[] c : cases) {
            year.setValue(c[0]);
            int before = month.getValue();
            month.setValue(c[1]);
            monthChanged.onValueChange(month, before, c[1]);
            // The message names the case, for example "2023-2". 2068 is divisible by 4 and is not
            // a century year, so February has 29 days.
            assertEquals(c[0] + "-" + c[1], c[2], day.getMaxValue());
        }

        // the chosen month is the next opening's preset, and its day count holds from the start
        year.setValue(2023);
        month.setValue(2);
        day.setValue(10);
        // OK stores 10/02/2023. Reopening the dialog presets February 2023, so the day picker
        // starts with 28 days.
        dialog.findViewById(R.id.buttonOk).performClick();
        main.findViewById(R.id.layoutSelectDate).performClick();
        assertEquals(28, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.pickerDay)).getMaxValue());
    }

    @Test
    public void delayedStepsOfAScreenThatIsGoneDoNothing() {
        launch();
        new ReplayFragment().loadReplayList(); // no view yet: a retry after 1 s
        new ReplayFragmentListContent().refreshWithDate("2024-05-20"); // focus set-up after 1 s
        advance(1000); // neither has a host by then
    }

    @Test
    public void chosenDateReloadsAndReplaySlotsPlayTheirFetchedLink() {
        openReplay();
        slotsOf(LocalDate.now());
        LocalDate yesterday = LocalDate.now().minusDays(1);
        main.findViewById(R.id.layoutSelectDate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.pickerYear)).setValue(yesterday.getYear());
        ((NumberPicker) dialog.findViewById(R.id.pickerMonth)).setValue(yesterday.getMonthValue());
        ((NumberPicker) dialog.findViewById(R.id.pickerDay)).setValue(yesterday.getDayOfMonth());
        // OK with yesterday's date updates the label and reloads the grid for that date.
        dialog.findViewById(R.id.buttonOk).performClick();

        assertEquals("Select date: " + yesterday.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), label());
        slotsOf(yesterday);

        // 00:00-06:00 has a replay: its link comes from article/replay (errCode 1 + url)
        ItemSchedule played = clickSlot(0);
        assertEquals("https://go.broadcaster.example/media/replay-night.wav", played.getLink());

        // 09:00-12:00 has none (sync 0)
        sleep(150); // openPlayer drops a call within 100 ms of the previous one
        // Slot 2 has no replay. Idling the main looper lets the toast appear, and no player
        // activity may be started.
        slotView(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No replay is available for this programme.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Launches the app and selects the Replay item of the left bar. */
    private void openReplay() {
        main = launchMain();
        // Pops every pending started activity, so later checks see only starts caused by the test.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // drops the notification permission request of the main screen's start
        }
        main.findViewById(R.id.layoutItemBarReplay).performClick();
        // If several ReplayFragments exist, the last one found is kept.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReplayFragment) {
                replay = (ReplayFragment) fragment;
            }
        }
        list = (ReplayFragmentListContent) replay.getChildFragmentManager().findFragmentById(R.id.fragmentReplayListContent);
    }

    private String label() {
        return ((TextView) replay.getView().findViewById(R.id.textSelectDate)).getText().toString();
    }

    /** Waits for the grid to show the date's 7 slots of channel 101 and for the live slot's focus. */
    private ObjectAdapter slotsOf(LocalDate date) {
        // Slot ids are "101-", then the date as yyyyMMdd, then "-" and the slot index; the prefix
        // is compared against the first slot's id.
        String prefix = "101-" + date.format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        ObjectAdapter slots = list.getAdapter();
        waitFor(() -> slots.size() == 7 && ((ItemSchedule) slots.get(0)).getId().startsWith(prefix));
        // The extra 500 ms lets the grid move focus to the live slot.
        advance(500);
        return slots;
    }

    private View slotView(int position) {
        VerticalGridView grid = list.getView().findViewById(R.id.browse_grid);
        // Returns null if the position is not laid out, so callers click only slots within the
        // visible rows.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    /** Clicks the slot and returns the schedule item the player was opened with. */
    private ItemSchedule clickSlot(int position) {
        slotView(position).performClick();
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        // The array lets the lambda keep the intent it polled, because a local variable captured
        // by a lambda can't be reassigned.
        waitFor(() -> (sent[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(101, sent[0].requestCode);
        assertEquals(PlayerActivity.class.getName(), sent[0].intent.getComponent().getClassName());
        return sent[0].intent.getParcelableExtra("data");
    }
}
