/*
 * Shows one category's news as a four-column grid that loads more items as the selection nears the
 * end. onCreate builds the grid and listeners, reads the category from the activity's intent
 * extras under "data", and requests the first page from article/index. Each response is parsed on
 * a fresh HandlerThread; parseResponse appends the items to newsItems and the adapter and keeps
 * the last item's update time as the cursor for the next request. The loading flag allows one
 * request in flight, and hasMore stops paging once a page is shorter than the first.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.content.ContentLoader;
import app.content.JsonParser;
import app.base.core.presenter.ItemPresenter;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.BaseActivity;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.service.ApiClient;
import vn.galnodex.ntvgosmart.service.RequestParams;

public class NewsListFragment extends VerticalGridSupportFragment {
    private ArrayObjectAdapter rowsAdapter;
    private ApiClient requestService;
    private ArrayList<ItemNews> newsItems = new ArrayList<>();
    private ProgressBarManager progressManager;
    private HandlerThread parseThread;
    private ItemHomeCategory category;

    /**
     * Paging cursor taken from the last item of the newest page. While it is blank or "0",
     * requests omit update_at.
     */
    private String lastUpdateAt = "";
    /**
     * Cleared when a later page comes back empty or shorter than firstPageSize; while false,
     * selection no longer triggers loading.
     */
    private boolean hasMore = true;
    private boolean loading = false;
    /**
     * Size of the first non-empty page, used as the expected page size; it stays 0 until that page
     * arrives.
     */
    private int firstPageSize = 0;
    /**
     * Total items appended so far; the selection listener compares positions against it.
     */
    private int loadedCount = 0;

    /**
     * The grid and adapter exist before any data arrives; parseResponse only ever appends to this
     * same adapter.
     */
    private void setupRows() {
        VerticalGridPresenter presenter = new VerticalGridPresenter(4, false);
        presenter.setNumberOfColumns(4);
        setGridPresenter(presenter);
        ItemPresenter cardPresenter = new ItemPresenter(true);
        rowsAdapter = new ArrayObjectAdapter(cardPresenter);
        this.setAdapter(rowsAdapter);
    }

    private void setupListeners() {
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (!(item instanceof ItemNews)) {
                    return;
                }
                openNews((ItemNews) item);
            }
        });
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (!(item instanceof ItemNews)) {
                    return;
                }
                // load the next page when the selection nears the end of the list
                if (loading || !hasMore || rowsAdapter.indexOf(item) < loadedCount - 10) {
                    return;
                }
                loadNews();
            }
        });

        // The title bar's search button closes the activity instead of searching.
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void openNews(ItemNews item) {
        // getType() and getContentType() must be non-null, because equals is called on them. News
        // items, and video or audio items in a news category, open in the web dialog; everything
        // else goes to the player.
        if (item.getType().equals("news")) {
            ((BaseActivity) getActivity()).showNewsWebDialog(item, null);
            return;
        } else if ((item.getType().equals("video") || item.getType().equals("audio"))
                && item.getContentType().equals("news")) {
            ((BaseActivity) getActivity()).showNewsWebDialog(item, null);
            return;
        }

        ((BaseActivity) getActivity()).openPlayer(item);
    }

    /**
     * Called from onDestroy so an in-flight request does not deliver into a destroyed fragment.
     */
    public void cancelRequest() {
        if (requestService != null) {
            requestService.cancel();
        }
    }

    /**
     * Sends the category's id, type and style, plus update_at once a cursor exists. category must
     * be set, which onCreate ensures before the first call. A failure shows the network error
     * dialog and clears loading; a success hands the raw body to parseInBackground.
     */
    public void loadNews() {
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
        showProgress();

        RequestParams params = new RequestParams();

        params.put("category_id", String.valueOf(category.getId()));
        params.put("type", String.valueOf(category.getType()));
        params.put("style", String.valueOf(category.getStyle()));

        if (!MyApplication.getInstance().isBlank(lastUpdateAt) && !lastUpdateAt.equals("0")) {
            params.put("update_at", lastUpdateAt);
        }
        requestService.request(false, ContentLoader.buildUrl("article/index"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int status) {
                if (isDetached()) {
                    return;
                }
                // Results for a finishing or destroyed activity are dropped.
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String msg = getString(R.string.msg_network_error);
                        ((BaseActivity) getActivity()).showMessageDialog(msg);
                        loading = false;
                        hideProgress();
                    }
                });
            }

            @Override
            public void onSuccess(int status, String response) {
                if (isDetached()) {
                    return;
                }
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }

                parseInBackground(response);
            }
        });
    }

    /**
     * Runs on the parse thread. Malformed JSON is caught and printed, and a non-200 status toasts
     * the server's msg. An empty page after earlier pages ends paging, while an empty first page
     * leaves hasMore true.
     */
    private void parseResponse(String response) {
        if (MyApplication.getInstance().isBlank(response)) {
            return;
        }
        JSONObject obj;
        response = response.trim();
        try {
            obj = new JSONObject(response);
            int status = JsonParser.getInt(obj, "status");
            if (status != 200) {
                final String msg = JsonParser.getString(obj, "msg");
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) getActivity()).showToast(msg);
                    }
                });
                return;
            }
            JSONObject object = JsonParser.getObject(obj, "result");
            JSONArray array = JsonParser.getArray(object, "data");
            //parse news list
            final ArrayList<ItemNews> items = JsonParser.parseNewsList(array);
            if (items == null || items.size() == 0) {
                if (newsItems != null && newsItems.size() != 0) {
                    hasMore = false;
                }

                return;
            }
            if (firstPageSize == 0) {
                firstPageSize = items.size();
            }
            lastUpdateAt = items.get(items.size() - 1).getUpdateAt();
            // With a first page of 20, a later page of 12 sets hasMore false and a page of 20
            // keeps it true.
            hasMore = items.size() >= firstPageSize;
            // True only for the first page delivered, which also decides whether the entrance
            // transition starts below.
            boolean isEmpty = newsItems == null || newsItems.size() == 0;
            if (isEmpty) {
                newsItems = new ArrayList<>();
            }
            newsItems.addAll(items);
            // Updated on the parse thread before the adapter append runs on the UI thread, so for
            // a moment it can be ahead of rowsAdapter.size().
            loadedCount = newsItems.size();

            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // New items go after the existing ones, so earlier pages keep their positions.
                    rowsAdapter.addAll(rowsAdapter.size(), items);
                }
            });
            // Only the first page completes the entrance transition prepared in onCreate, 300 ms
            // later on the main looper.
            if (isEmpty) {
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
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startEntranceTransition();
                            }
                        });
                    }
                }, 300);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each response gets its own thread, named after the activity class plus the current millis.
     * The previous one is quit safely here, and onDestroy quits the latest one.
     */
    private void parseInBackground(final String response) {
        if (parseThread != null) {
            parseThread.quitSafely();
        }
        parseThread = new HandlerThread(getActivity().getClass().getSimpleName() + java.util.Calendar.getInstance().getTimeInMillis());
        parseThread.start();
        Handler handler = new Handler(parseThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 200: {
                        parseResponse((String) msg.obj);
                        if (getActivity() == null) {
                            break;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after every parse, including the early returns, so later
                                // selections can request again.
                                loading = false;
                                hideProgress();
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
     * progressManager is set in onCreate; these null checks cover calls made before that.
     */
    public void hideProgress() {
        if (progressManager != null) {
            progressManager.hide();
        }
    }

    public void showProgress() {
        if (progressManager != null) {
            progressManager.show();
        }
    }

    /**
     * The entrance transition is prepared only on fresh creation. Without extras or a category, no
     * request is made and the grid stays empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressManager = getProgressBarManager();
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }
        setupRows();
        setupListeners();

        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        category = bundle.getParcelable("data");
        if (category == null) {
            return;
        }
        setTitle(category.getTitle());
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.orange));

        loadNews();
    }

    @Override
    public void onDestroy() {
        // The request is cancelled first. quit then ends the parse thread without running any
        // messages still queued.
        cancelRequest();
        if (parseThread != null) {
            try {
                parseThread.quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
