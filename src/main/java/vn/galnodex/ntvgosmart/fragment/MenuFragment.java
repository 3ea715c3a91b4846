/*
 * Shows a single row of home categories in a leanback browse screen hosted by a parent
 * HomeFragment, loads them from the home/tv endpoint, and refreshes them hourly. onCreate
 * configures the browse view and calls startInit. After initialDelay, startInit installs the
 * adapter, makes the first fetch and starts the timer; after two seconds it wires focus
 * navigation. fetchHomeData uses the loading flag to allow one request at a time, and each
 * successful response is parsed on a fresh HandlerThread, which replaces categories, hands news to
 * the parent and rebuilds the row on the UI thread. While paused, timer ticks only set
 * pendingRefresh, and onResume then fetches.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import app.content.ContentLoader;
import app.content.JsonParser;
import app.ui.CategoryPresenter;
import app.base.core.presenter.CategoryRow;
import app.base.core.presenter.GridItemPresenter;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.BaseActivity;
import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.activity.NewsListActivity;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;
import vn.galnodex.ntvgosmart.model.ItemMenu;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.service.ApiClient;
import vn.galnodex.ntvgosmart.service.RequestParams;

public class MenuFragment extends BrowseSupportFragment {
    private BrowseFrameLayout browseFrame;

    /**
     * Set when a home request starts and cleared on the UI thread after parsing or failure. While
     * it is set, a second fetchHomeData returns early.
     */
    private boolean loading;
    /**
     * Parent fragment, captured in onCreate. It is null when there is no parent, and every use
     * checks for that.
     */
    private HomeFragment homeFragment;
    private ArrayObjectAdapter rowsAdapter;
    private ApiClient requestService;

    /**
     * Thread of the most recent parse; it is replaced for each response and quit in onDestroy.
     */
    private HandlerThread parseThread;
    private ArrayList<ItemHomeCategory> categories = new ArrayList<>();
    private View rootView;
    /**
     * Milliseconds that setupAdapter waits before attaching the adapter and sending the first
     * request.
     */
    private long initialDelay = 200;
    private boolean started = false;
    /**
     * Mirrors onPause and onResume so timer ticks can tell whether the screen is in the
     * background.
     */
    private boolean paused;
    /**
     * Records that a timer tick fell while paused, so onResume fetches at once instead of waiting
     * another hour.
     */
    private boolean pendingRefresh;
    private Timer refreshTimer;
    /**
     * Adapter position of the last selected ItemMenu; the selection listener sets nothing else.
     */
    private int selectedIndex = -1;

    /**
     * Called from the parse thread. Builds one CategoryRow holding every category, then posts only
     * the adapter swap to the UI thread. An empty list returns early and leaves the previous row
     * on screen.
     */
    private void updateRows() {
        if (categories == null || categories.size() <= 0) {
            return;
        }
        // The parent's menu height sizes the category cards. It is 0 when there is no parent
        // fragment.
        int menuHeight = homeFragment != null ? homeFragment.getMenuHeight() : 0;

        CategoryPresenter cardPresenter = new CategoryPresenter(menuHeight);
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
        listRowAdapter.addAll(0, categories);

        HeaderItem headerItem = new HeaderItem(0, "");
        final CategoryRow row = new CategoryRow(headerItem, listRowAdapter);
        row.setType(1);

        // The row has already been built; if the activity is gone, it is simply dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first keeps exactly one row, so repeated hourly refreshes do not stack
                // rows.
                rowsAdapter.clear();
                rowsAdapter.add(row);
                // Completes the transition prepared in configureBrowse; it is called again on
                // every successful refresh.
                MenuFragment.this.startEntranceTransition();
            }
        });
    }

    /**
     * Creates the outer adapter at once but defers loadInitialData by initialDelay (200 ms) on the
     * main looper. The callback rechecks detachment and the activity because the fragment may be
     * gone by then.
     */
    private void setupAdapter() {
        GridItemPresenter gridPresenter = new GridItemPresenter(4, false);
        rowsAdapter = new ArrayObjectAdapter(gridPresenter);

        //using handler
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached()) {
                    return;
                }
                if (getActivity() == null || isDetached()) {
                    return;
                }
                // Already on the main thread here, so runOnUiThread runs loadInitialData
                // immediately.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadInitialData();
                    }
                });
            }
        }, initialDelay);
    }

    /**
     * A clicked category is passed as a parcelable under "data" to NewsListActivity with request
     * code 100; NewsListFragment reads that same key from its intent extras.
     */
    private void setupListeners() {
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (!(item instanceof ItemHomeCategory)) {
                    return;
                }
                ItemHomeCategory category = (ItemHomeCategory) item;
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", category);
                ((BaseActivity) MenuFragment.this.getActivity()).openActivityForResult(NewsListActivity.class, bundle, 100);
            }
        });
        // Records the adapter position only for ItemMenu items and ignores other selections.
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (!(item instanceof ItemMenu)) {
                    return;
                }
                if (rowsAdapter != null) {
                    selectedIndex = rowsAdapter.indexOf(item);
                }
            }
        });
    }

    private void configureBrowse() {
        // No header column is shown.
        setHeadersState(HEADERS_DISABLED);
        setHeadersTransitionOnBackEnabled(false);
        // Pairs with startEntranceTransition in updateRows, so the browse content stays hidden
        // until the first row arrives.
        prepareEntranceTransition();
    }

    /**
     * Posts the toast to the UI thread because parseResponse calls this from the parse thread.
     */
    private void showMessage(String msg) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseActivity) getActivity()).showToast(msg);
            }
        });
    }

    /**
     * Replaces any running timer with one whose first and later ticks each come an hour (3,600,000
     * ms) apart. Ticks run on the Timer thread: once the fragment is gone they stop the timer;
     * while paused they only flag pendingRefresh.
     */
    private void startRefreshTimer() {
        if (refreshTimer != null) {
            stopRefreshTimer();
        }
        refreshTimer = new Timer();
        // refresh every hour
        long period = 3600 * 1000;
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null || isDetached()) {
                    stopRefreshTimer();
                    return;
                }
                if (paused) {
                    pendingRefresh = true;
                    return;
                }
                fetchHomeData();
            }
        }, period, period);
    }

    /**
     * cancel drops scheduled ticks and purge clears them from the queue. The field is nulled
     * because a cancelled Timer cannot be scheduled again, so the next start must create a new
     * one.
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

    /**
     * The adapter is attached before the first fetch so that updateRows has a live target; the
     * timer starts counting its first hour after this request.
     */
    private void loadInitialData() {
        setAdapter(rowsAdapter);
        fetchHomeData();
        startRefreshTimer();
    }

    /**
     * Runs on the parse thread. A blank response is ignored silently. Unparseable JSON or an empty
     * category array shows msg_empty_data, and any status other than 200 shows the server's msg
     * field.
     */
    private void parseResponse(String response) {
        if (MyApplication.getInstance().isBlank(response)) {
            return;
        }
        JSONObject responseData = JsonParser.parseObject(response.trim());

        if (responseData == null) {
            showMessage(getString(R.string.msg_empty_data));
            return;
        }
        int status = JsonParser.getInt(responseData, "status");
        //check status
        if (status == 200) {
            //parse data
            categories = new ArrayList<>();
            JSONObject result = JsonParser.getObject(responseData, "result");
            JSONArray array = JsonParser.getArray(result, "category");
            // categories has just been emptied, so on an empty array requestContentFocus does
            // nothing until a later response fills it, while the row on screen stays as it was.
            if (array == null || array.length() == 0) {
                showMessage(getString(R.string.msg_empty_data));
                return;
            }

            categories = JsonParser.parseHomeCategories(array);

            JSONArray newsArray = JsonParser.getArray(result, "datanews");
            ArrayList<ItemNews> newsList = JsonParser.parseNewsList(newsArray);

            // News from "datanews" goes to the parent only when there is one; the categories are
            // still shown either way.
            if (homeFragment != null) {
                homeFragment.setNewsList(newsList);
            }

            //update
            updateRows();
        } else {
            //show error message
            String msg = JsonParser.getString(responseData, "msg");
            showMessage(msg);
        }
    }

    /**
     * Each response gets its own HandlerThread, named after the activity class plus the current
     * millis, and the previous one is quit safely. Message what 200 carries the raw response
     * string.
     */
    private void parseInBackground(final String response) {
        // quitSafely lets a parse that is already queued finish before the old thread ends.
        if (parseThread != null) {
            parseThread.quitSafely();
        }
        parseThread = new HandlerThread(getActivity().getClass().getSimpleName() + Calendar.getInstance().getTimeInMillis());
        parseThread.start();
        Handler handler = new Handler(parseThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 200: {
                        // After parsing, whatever its outcome, loading is cleared on the UI thread
                        // so the next refresh can run.
                        parseResponse((String) msg.obj);
                        if (getActivity() == null) {
                            break;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading = false;
                                onLoadFinished();
                            }
                        });
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
        handler.sendMessage(handler.obtainMessage(200, response));
    }

    /**
     * Called after a parse or a failed request to hide the parent's menu spinner.
     */
    public void onLoadFinished() {
        if (homeFragment != null) {
            homeFragment.hideMenuLoading();
        }
    }

    /**
     * Only the first call does anything. Focus handling is installed two seconds later on the main
     * thread, after rechecking that the fragment is still attached.
     */
    public void startInit() {
        if (started) {
            return;
        }
        started = true;
        setupAdapter();
        setupListeners();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupFocusSearch();
                    }
                });
            }
        }, 2000);
    }

    /**
     * Runs only when the view exists and the parent is hosted by MainActivity. Up goes to the
     * parent's list layout when it is visible; left goes to MainActivity's home item; down and
     * right keep focus on the browse frame. Returning null lets the frame's default focus search
     * decide.
     */
    public void setupFocusSearch() {
        //setup focus
        if (isDetached() || rootView == null) {
            return;
        }
        if (homeFragment == null || homeFragment.getActivity() == null) {
            return;
        }
        if (!(homeFragment.getActivity() instanceof MainActivity)) {
            return;
        }
        try {
            browseFrame = rootView.findViewById(R.id.browse_frame);
            if (browseFrame == null) {
                return;
            }
            browseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {

                @Override
                public View onFocusSearch(View focused, int direction) {
                    if (direction == View.FOCUS_UP) {
                        if (homeFragment != null) {
                            if (homeFragment.getListLayout().getVisibility() == View.VISIBLE) {
                                return homeFragment.getListLayout();
                            }
                        }
                    } else if (direction == View.FOCUS_LEFT) {
                        if (getActivity() instanceof MainActivity) {
                            return ((MainActivity) getActivity()).getHomeItem();
                        }
                    } else if (direction == View.FOCUS_DOWN) {
                        return browseFrame;
                    } else if (direction == View.FOCUS_RIGHT) {
                        return browseFrame;
                    }
                    return null;
                }
            });

            browseFrame.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves focus to the browse frame, but only once categories exist and setupFocusSearch has
     * found the frame.
     */
    public void requestContentFocus() {
        if (categories == null || categories.size() <= 0) {
            return;
        }
        if (getView() == null) {
            return;
        }
        try {
            if (browseFrame == null) {
                return;
            }
            browseFrame.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the parent; a fragment with no parent shows no spinner.
     */
    public void showLoading() {
        if (homeFragment != null) {
            homeFragment.showLoading();
        }
    }

    /**
     * The parent must be a HomeFragment or null, because the cast fails otherwise. It is captured
     * before startInit so that menu height and news delivery have a target.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureBrowse();
        homeFragment = (HomeFragment) getParentFragment();
        startInit();
    }

    /**
     * Pulls the row dock up by the library's top row margin plus 5 dp. For example, at density
     * 2.0, -5 dp is -10 px, so topMargin becomes minus lb_browse_rows_margin_top minus 10 px.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            return null;
        }
        FrameLayout dock = rootView.findViewById(R.id.browse_container_dock);
        //set margins
        if (dock != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dock.getLayoutParams();
            Resources resources = inflater.getContext().getResources();
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5, resources.getDisplayMetrics());
            params.topMargin = -resources.getDimensionPixelSize(R.dimen.lb_browse_rows_margin_top) + dp;
            dock.setLayoutParams(params);
        }

        // The local rootView shadows the field; storing it here is what lets setupFocusSearch find
        // browse_frame later.
        this.rootView = rootView;
        return rootView;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * A refresh missed while paused runs now, and the timer restarts so the next tick is a full
     * hour away.
     */
    @Override
    public void onResume() {
        paused = false;
        if (pendingRefresh) {
            pendingRefresh = false;
            startRefreshTimer();
            fetchHomeData();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The timer is stopped first so that no tick calls into a destroyed fragment; the parse
        // thread then finishes its queued work and ends.
        stopRefreshTimer();
        if (parseThread != null) {
            parseThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * When offline, shows a network error dialog and returns without touching loading. Otherwise
     * sends native=1 and type=news to home/tv. A failure clears loading on the UI thread; a
     * success hands the raw body to parseInBackground.
     */
    public void fetchHomeData() {
        if (!MyApplication.getInstance().isNetworkAvailable()) {
            final String msg = getString(R.string.msg_network_error);
            ((BaseActivity) getActivity()).showMessageDialog(msg);
            return;
        }
        if (requestService == null) {
            requestService = new ApiClient(getActivity());
        }
        if (loading) {
            return;
        }
        loading = true;
        showLoading();

        RequestParams params = new RequestParams();
        params.put("native", "1");
        params.put("type", "news");
        requestService.request(false, ContentLoader.buildUrl("home/tv"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int status) {
                // Callbacks that arrive for a detached fragment or a missing activity are dropped.
                if (isDetached()) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        onLoadFinished();
                    }
                });
            }

            @Override
            public void onSuccess(int status, String response) {
                if (isDetached()) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                parseInBackground(response);
            }
        });
    }
}
