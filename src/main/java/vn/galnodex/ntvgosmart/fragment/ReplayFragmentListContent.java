/*
 * Shows one channel's schedule for one date as a single-column leanback grid and keeps it
 * refreshed. loadSchedules sends the request through ApiClient. processResponseAsync hands the
 * body to a new HandlerThread, where handleScheduleResponse parses it and posts the adapter update
 * to the UI thread. The live item is then selected after a 400 ms delay. Each handled response
 * restarts a 30 s Timer that calls loadSchedules again while the fragment is resumed, and onPause
 * and onDestroy stop that timer. Clicks either open a live stream at once or first fetch a replay
 * link through ContentLoader.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.core.callback.LoadingCallback;
import app.callback.ResponseCallback;
import app.content.ContentLoader;
import app.content.JsonParser;
import app.base.core.presenter.CardPresenter;
import app.base.core.presenter.GridPresenter;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.BaseActivity;
import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.app.Logger;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemChannel;
import vn.galnodex.ntvgosmart.model.ItemSchedule;
import vn.galnodex.ntvgosmart.service.ApiClient;
import vn.galnodex.ntvgosmart.service.RequestParams;

public class ReplayFragmentListContent extends VerticalGridSupportFragment {
    private ArrayObjectAdapter adapter;
    private Timer refreshTimer;
    private ProgressBarManager progressView;

    private final int defaultPosition = 0;
    /**
     * Last parsed schedule list. The worker thread replaces it as a whole, and the UI thread reads
     * it to fill the adapter and to bound livePosition.
     */
    private ArrayList<ItemSchedule> schedules = new ArrayList<>();
    private ItemChannel channel;
    private String dateplay;
    private boolean focusListenerSet;

    /**
     * Adapter index of the last selected ItemSchedule. It is set by the selection listener and
     * reset to -1 whenever the list is reloaded.
     */
    private int focusedPosition = -1;
    /**
     * Index of the first item whose isLive() is true in the latest response, or 0 when none is
     * live. It is selected after each reload.
     */
    private int livePosition = 0;
    private ReplayFragment parentFragment;
    private BrowseFrameLayout gridFrame;
    /**
     * Thread that parses the latest response. Each new response quits the previous thread and
     * starts another.
     */
    private HandlerThread workerThread;

    private ApiClient scheduleService;

    private View rootView;

    private String pendingData;

    /**
     * Guards loadSchedules against overlapping requests. It is set before a request and cleared in
     * both callbacks, so a timer tick that arrives during a request does nothing.
     */
    private boolean loading;

    /**
     * Runs on the worker thread: it checks the JSON envelope, stores the list, finds the live
     * index, then moves to the UI thread for adapter changes. A blank body or a non-200 status
     * shows a toast and returns before the refresh timer is restarted; a JSONException still
     * reaches the restart.
     */
    private void handleScheduleResponse(String result) {

        if (getActivity() == null) {
            return;
        }
        if (MyApplication.getInstance().isBlank(result)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) getActivity()).showToastRes(R.string.msg_empty_data);
                }
            });
            return;
        }

        result = result.trim();

        try {
            final JSONObject json = new JSONObject(result);

            int status = JsonParser.getInt(json, "status");

            // Any status but 200, for example 404, shows the server's msg field as a toast and
            // leaves the list on screen untouched.
            if (status != 200) {
                final String msg = JsonParser.getString(json, "msg");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) getActivity()).showToast(msg);
                    }
                });
                return;
            }

            JSONObject jsonResult = JsonParser.getObject(json, "result");
            // schedules is replaced here, before the UI update runs; parsed holds the same
            // reference and is the one checked for null.
            ArrayList<ItemSchedule> parsed = schedules = JsonParser.parseSchedules(JsonParser.getArray(jsonResult, "schedule"));

            // Locate the schedule item that is currently live
            int liveIndex = -1;
            // Reset to 0 so that a response with no live item selects the first row instead of an
            // index left over from an earlier list.
            livePosition = 0;
            if (parsed != null) {
                // Stops at the first live item. For example, with items 2 and 3 both live,
                // livePosition becomes 2.
                for (int i = 0; i < schedules.size(); i++) {
                    if (schedules.get(i).isLive()) {
                        liveIndex = i;
                        break;
                    }
                }
            }

            if (liveIndex != -1) {
                if (schedules != null) {
                    Logger.log("resetLivePosition_E", livePosition + " _ " + focusedPosition + " _ " + liveIndex);
                    livePosition = liveIndex;
                }
            } else {
                Logger.log("resetLivePosition_F", livePosition + " _ " + focusedPosition + " _ " + liveIndex);
            }

            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared because indices from the old list no longer match the new one.
                    focusedPosition = -1;
                    if (adapter != null) {
                        adapter.clear();
                    }
                    if (schedules != null) {
                        // Clearing and then adding at index 0 replaces the whole list rather than
                        // merging it with the old one.
                        adapter.addAll(0, schedules);
                    }
                }
            });

            // Posted 400 ms later so it runs after the adapter update posted just above.
            // Detachment is checked again because the fragment may have gone in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDetached())
                        return;

                    if (getActivity() == null || isDetached())
                        return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Completes the transition that onCreate prepared on a fresh create.
                            startEntranceTransition();
                            // livePosition must index the current list. With 3 items and
                            // livePosition 5, neither branch calls setSelectedPosition.
                            if (livePosition != -1 && schedules != null && schedules.size() > livePosition) {
                                Logger.log("resetLivePosition_C", livePosition + " _ " + focusedPosition);
                                setSelectedPosition(livePosition);
                            } else {
                                Logger.log("resetLivePosition_D",livePosition + " _ " + focusedPosition);
                            }
                        }
                    });
                }
            }, 400L);
        } catch (JSONException e) {
            // A malformed body is only logged, and execution continues to the timer restart below.
            e.printStackTrace();
        }

        // The 30 s cycle is restarted from each handled response while resumed, so the next
        // refresh is counted from now; a paused screen leaves it to onResume.
        if (isResumed()) {
            startRefreshTimer();
        }
    }

    /**
     * Quits the previous worker with quitSafely, which still delivers messages already due, then
     * starts a new HandlerThread named after the activity class plus the current millis. Message
     * 200 carries the raw body to it; after parsing, hideLoading is posted to the UI thread.
     */
    private void processResponseAsync(final String result) {
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        workerThread = new HandlerThread(getActivity().getClass().getSimpleName() + Calendar.getInstance().getTimeInMillis());
        workerThread.start();

        Handler workerHandler = new Handler(workerThread.getLooper()) {

            @Override
            public void handleMessage(Message message) {
                if (message.what == 200) {
                    String result = (String) message.obj;

                    handleScheduleResponse(result);

                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                }

                super.handleMessage(message);
            }
        };

        Message message = workerHandler.obtainMessage(200, result);
        workerHandler.sendMessage(message);
    }

    /**
     * A live item with a non-blank link opens the player at once. A replay item (getReplayFlag()
     * == 1) with a non-blank content id shows a cancelable loading dialog and asks ContentLoader
     * for a link. Every other case shows msg_replay_no_data.
     */
    private void onScheduleClicked(Object item) {
        if (!(item instanceof ItemSchedule)) {
            return;
        }

        final ItemSchedule schedule = (ItemSchedule) item;

        if (schedule.isLive() && !MyApplication.getInstance().isBlank(schedule.getLink())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).openPlayer(schedule);
                }
            });
            return;
        }

        if (schedule.getReplayFlag() == 1) {
            if (!MyApplication.getInstance().isBlank(schedule.getContentId())) {
                ((BaseActivity) getActivity()).showDefaultLoading(true, new LoadingCallback() {
                    @Override
                    public void onResult(boolean cancelled) {
                        // Only a cancel of the loading dialog cancels ContentLoader requests.
                        if (cancelled) {
                            ContentLoader.cancelRequests();
                        }
                    }
                });

                // The callback may arrive after the screen is gone, hence the lifecycle checks
                // before any UI call. In every remaining case the dialog is hidden: an error shows
                // its text, a blank link shows the no-data toast, and otherwise the player opens.
                ContentLoader.requestData(getActivity(), schedule.getContentId().trim(), new ResponseCallback() {
                    @Override
                    public void onResult(boolean ok, final String data) {
                        if (isDetached() || getActivity() == null || getActivity().isFinishing() ||
                                getActivity().isDestroyed()) {
                            return;
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) getActivity()).hideLoading();
                            }
                        });

                        if (!ok) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) getActivity()).showToast(data);
                                }
                            });
                            return;
                        }

                        if (MyApplication.getInstance().isBlank(data)) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) getActivity()).showToastRes(R.string.msg_replay_no_data);
                                }
                            });
                            return;
                        }

                        // The fetched link is written into the schedule object itself, so
                        // openPlayer receives it with the item.
                        schedule.setLink(data.trim());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).openPlayer(schedule);
                            }
                        });
                    }
                });
            } else {
                ((BaseActivity) getActivity()).showToastRes(R.string.msg_replay_no_data);
            }
        } else {
            ((BaseActivity) getActivity()).showToastRes(R.string.msg_replay_no_data);
        }
    }

    /**
     * Builds a one-column grid of CardPresenter cards and takes the initial date from the parent
     * ReplayFragment; with any other parent, dateplay stays null.
     */
    private void setupAdapter() {
        VerticalGridPresenter presenter = new GridPresenter(0, false, 0, 0);
        presenter.setNumberOfColumns(1);
        setGridPresenter(presenter);

        CardPresenter cardPresenter = new CardPresenter();
        adapter = new ArrayObjectAdapter(cardPresenter);
        setAdapter(adapter);

        if (getParentFragment() != null && getParentFragment() instanceof ReplayFragment) {
            dateplay = ((ReplayFragment) getParentFragment()).updateDateLabel();
        }
    }

    /**
     * Selection stores the adapter index of the chosen ItemSchedule in focusedPosition; clicks go
     * to onScheduleClicked.
     */
    private void setupListeners() {
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                          RowPresenter.ViewHolder rowViewHolder, Row row) {

                if (!(item instanceof ItemSchedule)) {
                    return;
                }
                if (adapter != null) {
                    focusedPosition = adapter.indexOf(item);
                }
            }
        });
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                          RowPresenter.ViewHolder rowViewHolder, Row row) {
                onScheduleClicked(item);
            }
        });
    }

    /**
     * Replaces any running timer, then calls loadSchedules every 30 s, with the first call 30 s
     * from now. The task runs on the Timer's own thread, not the UI thread, and cancels the timer
     * once the fragment has no activity or is detached.
     */
    private void startRefreshTimer() {
        stopRefreshTimer();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null && !isDetached()) {
                    loadSchedules();
                } else {
                    stopRefreshTimer();
                }
            }
        }, 30000L, 30000L);
    }

    /**
     * cancel stops future runs and purge removes cancelled tasks. The field is nulled so a later
     * start creates a new Timer.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            try {
                refreshTimer.cancel();
                refreshTimer.purge();
            } catch (Exception e) {
                e.printStackTrace();
            }

            refreshTimer = null;
        }
    }

    public void cancelRequest() {
        if (scheduleService != null) {
            scheduleService.cancel();
        }
    }

    public BrowseFrameLayout getGridFrame() {
        return gridFrame;
    }

    /**
     * With no network it shows a dialog and returns without setting loading. Otherwise it posts
     * group_id, channel_id, dateplay and type=view to article/schedule; when there is no channel,
     * both ids are sent as empty strings.
     */
    public void loadSchedules() {
        if (!MyApplication.getInstance().isNetworkAvailable()) {
            String msg = getString(R.string.msg_network_error);
            ((BaseActivity) getActivity()).showMessageDialog(msg);
            return;
        }

        if (scheduleService == null) {
            scheduleService = new ApiClient(getActivity());
        }

        // The ApiClient is created before this check, which is what later lets onResume restart
        // the timer once any load has been tried.
        if (loading)
            return;

        loading = true;

        showLoading();

        RequestParams params = new RequestParams();
        String group_id = channel == null ? "" : channel.getGroupId();
        String channel_id = channel == null ? "" : channel.getChannelId();
        params.put("group_id", group_id);
        params.put("channel_id", channel_id);
        params.put("dateplay", dateplay);
        params.put("type", "view");

        String url = ContentLoader.buildUrl("article/schedule");

        scheduleService.request(true, url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (isDetached() || getActivity() == null) {
                    loading = false;
                    return;
                }
                processResponseAsync(data);
                // Cleared right after the hand-off, so a new request can start while the previous
                // body is still being parsed.
                loading = false;
            }

            @Override
            public void onFailure(int code) {
                if (isDetached() || getActivity() == null) {
                    loading = false;
                    return;
                }
                // A failure only hides the spinner; no message is shown and the refresh timer is
                // not restarted here.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Routes D-pad focus out of the grid: up goes to the parent's date layout, left to the
     * activity's current tab, and down stays on the grid frame. Other directions return null for
     * the default search. It needs rootView and parentFragment, so it is called again from
     * onResume and 1 s after refreshWithDate.
     */
    public void setupFocusSearch() {
        if (isDetached())
            return;

        if (rootView == null || parentFragment == null)
            return;

        gridFrame = rootView.findViewById(R.id.grid_frame);
        if (gridFrame == null)
            return;

        gridFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_UP) {
                    if (parentFragment != null) {
                        return parentFragment.getDateLayout();
                    }
                } else if (direction == View.FOCUS_LEFT) {
                    if (getActivity() instanceof MainActivity) {
                        return ((MainActivity) getActivity()).focusCurrentTab();
                    }
                } else if (direction == View.FOCUS_DOWN) {
                    return gridFrame;
                }
                return null;
            }
        });

        focusListenerSet = true;
    }

    public void hideLoading() {
        if (progressView != null) {
            progressView.hide();
        }
    }

    /**
     * Also true before the first response, since schedules starts as an empty list.
     */
    public boolean isScheduleEmpty() {
        return (schedules == null || schedules.size() == 0);
    }

    public void setPendingData(String pendingData) {
        this.pendingData = pendingData;
    }

    /**
     * A blank date keeps the previous dateplay, while the channel is re-read from the application
     * on every call. The timer is stopped first; it restarts when the response is handled while
     * resumed, or in onResume.
     */
    public void refreshWithDate(String date) {
        stopRefreshTimer();

        if (!MyApplication.getInstance().isBlank(date)) {
            dateplay = date;
        }

        channel = MyApplication.getInstance().getCurrentChannel();
        loadSchedules();

        // Focus search is reinstalled 1 s later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupFocusSearch();
                    }
                });
            }
        }, 1000L);
    }

    /**
     * Does nothing until setupFocusSearch has found the grid frame.
     */
    public void requestFocusOnGrid() {
        if (isDetached() || rootView == null || parentFragment == null || gridFrame == null) {
            return;
        }

        gridFrame.requestFocus();
    }

    public void showLoading() {
        if (progressView != null) {
            progressView.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressView = getProgressBarManager();

        // prepareEntranceTransition runs only on a fresh create, not on restore from saved state.
        if (savedInstanceState == null) { // fresh init (not restored)
            prepareEntranceTransition();
        }

        parentFragment = (ReplayFragment) getParentFragment();

        setupAdapter();
        setupListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (root == null)
            return null;

        // Kept for setupFocusSearch, which looks up R.id.grid_frame inside it.
        rootView = root;

        return root;
    }

    @Override
    public void onDestroy() {
        // Teardown order: cancel the request, then quit the worker with quit, which drops messages
        // still pending, unlike quitSafely, then stop the timer.
        cancelRequest();

        if (workerThread != null) {
            try {
                workerThread.quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        stopRefreshTimer();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.log("ReplayFrgList", "onPause");
        // No refreshes run while paused; onResume restarts the timer.
        stopRefreshTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.log("ReplayFrgList", "onResume");
        setupFocusSearch();

        // Restarted only once a load has created the ApiClient, so resuming before any load starts
        // no refreshes.
        if (adapter != null && scheduleService != null) {
            startRefreshTimer();
        }

        super.onResume();
    }

    public void releaseResources() {
    }
}
