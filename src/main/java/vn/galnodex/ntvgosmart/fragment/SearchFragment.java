/*
 * A leanback search screen for news items. Typed or submitted text is debounced for one second on
 * the main thread. performSearch then clears the results and, for a non-empty keyword, posts a
 * search to article/search through ApiClient. The body is parsed on a new HandlerThread, the items
 * are appended to results, and showResults adds a row built from them to resultsAdapter on the UI
 * thread. Clicks open either a web dialog or the player, depending on the item's type and content
 * type.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.content.ContentLoader;
import app.content.JsonParser;
import app.base.core.presenter.CategoryRow;
import app.base.core.presenter.GridItemPresenter;
import app.base.core.presenter.ItemPresenter;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.BaseActivity;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.service.ApiClient;
import vn.galnodex.ntvgosmart.service.RequestParams;

public class SearchFragment extends SearchSupportFragment
        implements SearchSupportFragment.SearchResultProvider {
    /**
     * Static, so it keeps the application context shared across instances; it is assigned in
     * onCreate.
     */
    private static Context appContext;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleSearch and removed on each new keystroke and in onPause, so only the text
     * left unchanged for one second is searched.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDetached())
                return;

            performSearch();
        }
    };

    private ApiClient searchService;
    /**
     * Accumulates parsed items; it is cleared at the start of each performSearch.
     */
    private ArrayList<ItemNews> results = new ArrayList<>();
    private ArrayObjectAdapter resultsAdapter;
    private ItemHomeCategory category;
    private String keyword = "";
    private HandlerThread searchThread;
    /**
     * Keeps the header title empty for the initial row added in onCreate; the first query change
     * sets it to false.
     */
    private boolean beforeFirstQuery = true;


    /**
     * Builds a fresh row from the whole results list each time and adds it to resultsAdapter. The
     * title stays empty until the first query, then tells empty from non-empty results.
     */
    private void showResults() {
        if (getActivity() == null) {
            return;
        }
        ItemPresenter itemPresenter = new ItemPresenter(false);
        ArrayObjectAdapter itemsAdapter = new ArrayObjectAdapter(itemPresenter);
        itemsAdapter.addAll(0, results);

        String title = "";

        if (!beforeFirstQuery) {
            title = getString(results.size() == 0 ? R.string.search_result_empty : R.string.search_result);
        }

        HeaderItem headerItem = new HeaderItem(title);
        final CategoryRow row = new CategoryRow(headerItem, itemsAdapter);
        row.setType(1);

        // Each call adds one more row. performSearch clears resultsAdapter, so each new search
        // starts from no rows.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultsAdapter.add(row);
            }
        });
    }

    /**
     * Sends the keyword, page 1, "all" for both content_type and type, and the category id, which
     * is -1 from the placeholder built in onCreate. onFailure does nothing, so a failed request
     * leaves the cleared screen empty.
     */
    private void requestSearch() {
        if (!MyApplication.getInstance().isNetworkAvailable()) {
            ((BaseActivity) getActivity()).showMessageDialog(getActivity().getString(R.string.msg_network_error));
            return;
        }

        if (searchService == null) {
            searchService = new ApiClient(getActivity());
        }

        RequestParams params = new RequestParams();
        params.put("keyword", keyword + "");
        params.put("page", 1 + "");
        params.put("content_type", "all");
        params.put("type", "all");
        params.put("category_id", String.valueOf(category.getId()));

        String url = ContentLoader.buildUrl("article/search");

        searchService.request(false, url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (!isDetached() && getActivity() != null) {
                    processResponseAsync(data);
                }
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

    /**
     * Runs on the search thread. A blank body does nothing. A non-200 status shows the current
     * results, which are empty after performSearch, so the empty-result title appears. A null item
     * list returns without adding a row. Otherwise the items are appended and a row is shown.
     */
    private void parseResults(String result) {
        if (MyApplication.getInstance().isBlank(result)) {
            return;
        }
        result = result.trim();

        try {
            JSONObject json = new JSONObject(result);

            int status = JsonParser.getInt(json, "status");

            if (status != 200) {

                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResults();
                    }
                });
                return;
            }

            JSONObject resultObject = JsonParser.getObject(json, "result");

            ArrayList<ItemNews> items = JsonParser.parseNewsList(JsonParser.getArray(resultObject, "data"));

            if (items == null) {
                return;
            }

            results.addAll(items);

            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showResults();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Quits the previous search thread with quitSafely, starts a new one named after the activity
     * class plus "4", and sends message 200 with the body to parseResults.
     */
    private void processResponseAsync(final String result) {
        if (searchThread != null) {
            searchThread.quitSafely();
        }
        searchThread = new HandlerThread(getActivity().getClass().getSimpleName() + 4);
        searchThread.start();

        Handler workerHandler = new Handler(searchThread.getLooper()) {

            @Override
            public void handleMessage(Message message) {
                if (message.what == 200) {
                    String result = (String) message.obj;
                    parseResults(result);
                }

                super.handleMessage(message);
            }
        };

        Message message = workerHandler.obtainMessage(200, result);
        workerHandler.sendMessage(message);
    }

    /**
     * Example: typing "a", "ab" and "abc" within one second removes the first two posts, so only
     * "abc" is searched, one second after the last keystroke.
     */
    private void scheduleSearch(String newQuery) {
        beforeFirstQuery = false;
        uiHandler.removeCallbacks(searchRunnable);
        keyword = newQuery;
        uiHandler.postDelayed(searchRunnable, 1000L);
    }

    /**
     * Rows and results are cleared and an in-flight request is cancelled before the keyword check,
     * so an empty query leaves the screen empty.
     */
    private void performSearch() {
        resultsAdapter.clear();
        results.clear();

        if (searchService != null) {
            try {
                searchService.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Example: clearing the query box reaches this point with an empty keyword and leaves no
        // rows at all, not even an empty-result title.
        if (keyword.length() == 0) {
            return;
        }

        requestSearch();
    }

    /**
     * Type "news", and video or audio items whose content type is "news", open in the web dialog;
     * anything else goes to the player. getType() is dereferenced for every item, so it must not
     * be null.
     */
    private void openNews(ItemNews news) {
        if (news.getType().equals("news")) {
            ((BaseActivity) getActivity()).showNewsWebDialog(news, null);
        } else if ((news.getType().equals("video") || news.getType().equals("audio")) && news.getContentType().equals("news")) {
            ((BaseActivity) getActivity()).showNewsWebDialog(news, null);
        } else {
            ((BaseActivity) getActivity()).openPlayer(news);
        }
    }

    private void setupItemClick() {
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                          RowPresenter.ViewHolder rowViewHolder, Row row) {

                if (!(item instanceof ItemNews)) {
                    return;
                }

                ItemNews news = (ItemNews) item;
                openNews(news);

                // After an item with a link is opened, the search editor is made non-focusable
                // until setTextFocusable(true) is called.
                if (!MyApplication.getInstance().isBlank(news.getLink())) {
                    setTextFocusable(false);
                }
            }
        });
    }

    public void requestSearchFocus() {
        // Looks up leanback's search editor by id on each call and does nothing until the view and
        // editor exist.
        if (getView() != null && getView().findViewById(R.id.lb_search_text_editor) != null) {
            getView().findViewById(R.id.lb_search_text_editor).requestFocus();
        }
    }

    public void hideKeyboard() {
        if (getActivity() == null || getView() == null ||
                getView().findViewById(R.id.lb_search_text_editor) == null) {
            return;
        }

        EditText editTextView = getView().findViewById(R.id.lb_search_text_editor);

        ((BaseActivity) getActivity()).hideKeyboard(editTextView);
    }

    public void setTextFocusable(boolean focusable) {
        if (getActivity() == null || getView() == null ||
                getView().findViewById(R.id.lb_search_text_editor) == null) {
            return;
        }

        EditText editTextView = getView().findViewById(R.id.lb_search_text_editor);

        if (editTextView != null) {
            editTextView.setFocusable(focusable);
        }
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        scheduleSearch(newQuery);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        scheduleSearch(query);
        return true;
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 with RESULT_OK passes the returned intent to setSearchQuery with submit
        // set to true.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getActivity().getApplicationContext();

        setTitle(getString(R.string.search));

        // Placeholder category with id -1, sent as category_id in every search.
        category = new ItemHomeCategory(-1, 1, "", "", "", "",
                "", "", "", "", "", false);

        // Created before showResults, which adds an untitled empty row to it. It must also exist
        // before setSearchResultProvider, because getResultsAdapter returns it.
        resultsAdapter = new ArrayObjectAdapter(new GridItemPresenter(4, false));
        showResults();
        setSearchResultProvider(this);
        setupItemClick();

        // One second after creation, a non-blank "data" string extra on the activity's intent is
        // applied as the query and submitted.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || getActivity() == null)
                    return;

                Bundle extras = getActivity().getIntent().getExtras();
                if (extras != null) {
                    final String data = extras.getString("data");
                    if (!MyApplication.getInstance().isBlank(data)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setSearchQuery(data, true);
                            }
                        });
                    }
                }
            }
        }, 1000L);
    }

    @Override
    public void onDestroy() {
        // Cancels any search request, then quits the search thread at once, which drops a response
        // that has not yet been parsed.
        if (searchService != null) {
            try {
                searchService.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (searchThread != null) {
            try {
                searchThread.quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Drops any pending debounced search so that none runs while the screen is paused.
        uiHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }
}
