/*
 * Shows a grid of news categories for the "type" passed in the fragment arguments. onCreate builds
 * a grid and card adapter and wires the listeners. refreshCategories or loadCategories sends a
 * request to the "category" endpoint. A successful response is parsed on a new HandlerThread,
 * which fills the adapter and starts the entrance transition on the main looper, then clears the
 * loading flag on the UI thread. Clicking a category opens NewsListActivity, and setupFocusSearch
 * redirects D-pad focus from the grid to MainActivity's tabs and search field.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import org.json.JSONArray;
import org.json.JSONObject;

import app.content.ContentLoader;
import app.content.JsonParser;
import app.common.tv.presenter.NewsCategoryPresenter;
import app.base.core.presenter.GridPresenter;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.BaseActivity;
import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.activity.NewsListActivity;
import vn.galnodex.ntvgosmart.app.Logger;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;
import vn.galnodex.ntvgosmart.service.ApiClient;
import vn.galnodex.ntvgosmart.service.RequestParams;

/**
 * Grid of news categories of one type, loaded from the category API.
 */

public class NewsCategoryFragment extends VerticalGridSupportFragment {
	
	/**
	 * Set to 4 in onCreate before setupGrid reads it, but only when a non-blank type is given.
	 */
	private int columnCount = 3;
	private BrowseFrameLayout browseFrame;
	/**
	 * Replaced on each parse; isEmpty and refreshCategories read it to decide whether a reload is
	 * needed.
	 */
	private ArrayList<ItemHomeCategory> categories = new ArrayList<>();
	private ArrayObjectAdapter rowsAdapter;
	private String type;

	private ProgressBarManager loadingHelper;
	private ApiClient categoryService;

	private HandlerThread workerThread;
	
	/**
	 * Lets refreshCategories tell its first call apart from later ones.
	 */
	private boolean initialized = false;

	/**
	 * Set when a request starts and cleared on the UI thread after a failure or after parsing, so
	 * overlapping requests are skipped.
	 */
	private boolean loading;

	/**
	 * Runs on the worker thread. It fills the grid only for a non-blank JSON body with status 200
	 * and a non-empty result.data array; any other case shows a toast and leaves the adapter as it
	 * was.
	 */
	private void parseCategories(@NonNull String content) {
		if (MyApplication.getInstance().isBlank(content)) {
			showMessage(getString(R.string.msg_empty_data));
			return;
		}

		JSONObject data = JsonParser.parseObject(content.trim());
		if (data == null) {
			showMessage(getString(R.string.msg_empty_data));
			return;
		}

		int status = JsonParser.getInt(data, "status");
		if (status != 200) {
			showMessage(JsonParser.getString(data, "msg"));
			return;
		}

		// Cleared before the array check, so a missing or empty data array leaves isEmpty true and
		// a later refreshCategories will load again.
		categories = new ArrayList<>();
		JSONObject result = JsonParser.getObject(data, "result");
		JSONArray array = JsonParser.getArray(result, "data");
		if (array == null || array.length() == 0) {
			showMessage(getString(R.string.msg_empty_data));
			return;
		}

		final ArrayList<ItemHomeCategory> parsed = categories = JsonParser.parseHomeCategories(array);
		// The adapter is bound to the grid, so it is filled on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Parsed items are inserted at position 0, ahead of anything already in the
				// adapter.
				rowsAdapter.addAll(0, parsed);
			}
		});

		// Posted to the same main looper after the fill, so the entrance transition prepared in
		// onCreate starts at least 300 ms later, with the items already added.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isDetached()) 
					return;

				if (getActivity() != null && !isDetached()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startEntranceTransition();
						}
					});
				}
			}
		}, 300);
	}

	/**
	 * Each call starts a new HandlerThread, named after the activity's simple name plus the
	 * current time in milliseconds, and quits the previous one safely.
	 */
	private void parseOnWorker(@NonNull final String result) {
		if (workerThread != null)
			workerThread.quitSafely();
		final String tag = getActivity().getClass().getSimpleName() + Calendar.getInstance().getTimeInMillis();
		workerThread = new HandlerThread(tag);
		workerThread.start();
		// The handler runs on the new worker looper, so parsing stays off the main thread. Only
		// message code 200 is handled: it parses the string, then resets loading and hides the
		// spinner on the UI thread.
		Handler handler = new Handler(workerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 200:
						parseCategories((String) msg.obj);
						if (getActivity() == null)
							break;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loading = false;
								hideLoading();
							}
						});
						break;

					default: break;
				}
				super.handleMessage(msg);
			}
		};

		Message msg = handler.obtainMessage(200, result);
		handler.sendMessage(msg);
	}

	/**
	 * The card presenter and the grid presenter both take columnCount, so the cards match the
	 * column layout.
	 */
	private void setupGrid() {
		int padding = getResources().getDimensionPixelSize(R.dimen.dimen_margin_left_bar);
		VerticalGridPresenter gridPresenter = new GridPresenter(4, false, padding);
		gridPresenter.setNumberOfColumns(columnCount);
		setGridPresenter(gridPresenter);

		NewsCategoryPresenter cardPresenter = new NewsCategoryPresenter(columnCount);
		rowsAdapter = new ArrayObjectAdapter(cardPresenter);
		setAdapter(rowsAdapter);
	}

	/**
	 * A click on an ItemHomeCategory opens NewsListActivity for result with request code 100,
	 * passing the item under "data". Selecting an item does nothing.
	 */
	private void setupListeners() {
		setOnItemViewClickedListener(new OnItemViewClickedListener() {
			@Override
			public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object o, RowPresenter.ViewHolder rowViewHolder, Row row) {
				if (!(o instanceof ItemHomeCategory))
					return;

				ItemHomeCategory item = (ItemHomeCategory) o;
				Bundle args = new Bundle();
				args.putParcelable("data", item);
				((BaseActivity) getActivity()).openActivityForResult(NewsListActivity.class, args, 100);
			}
		});

		setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
			@Override
			public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object o, RowPresenter.ViewHolder rowViewHolder, Row row) {
			}
		});
	}

	/**
	 * Can be called from the worker thread, so the toast is posted to the UI thread. Nothing is
	 * shown once the fragment has no activity.
	 */
	private void showMessage(final String message) {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((BaseActivity) getActivity()).showToast(message);
			}
		});
	}

	public void cancelRequests() {
		if (categoryService != null)
			categoryService.cancel();
	}

	public BrowseFrameLayout getBrowseFrame() {
		return browseFrame;
	}

	/**
	 * The network check comes before the loading guard, so the error dialog appears even while a
	 * request is running. The request sends native=1 and this fragment's type. If the fragment is
	 * detached or the activity is finishing or destroyed when the response arrives, the callbacks
	 * do nothing.
	 */
	public void loadCategories() {
		if (!MyApplication.getInstance().isNetworkAvailable()) {
			String message = getString(R.string.msg_network_error);
			((BaseActivity) getActivity()).showMessageDialog(message);
			return;
		}

		if (categoryService == null)
			categoryService = new ApiClient(getActivity());

		if (loading) 
			return;
		
		loading = true;
		showLoading();

		RequestParams params = new RequestParams();
		params.put("native", "1");
		params.put("type", type);
		categoryService.request(false, ContentLoader.buildUrl("category"), params, new ApiClient.ApiCallback() {
			@Override
			public void onFailure(int status) {
				if (isDetached()) 
					return;

				if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) 
					return;

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = getString(R.string.msg_network_error);
						((BaseActivity) getActivity()).showMessageDialog(message);
						loading = false;
						hideLoading();
					}
				});
			}

			@Override
			public void onSuccess(int statusCode, String result) {
				if (isDetached()) 
					return;

				if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) 
					return;

				parseOnWorker(result);
			}
		});
	}

	public void hideLoading() {
		if (loadingHelper != null)
			loadingHelper.hide();
	}

	/**
	 * On the first call it only marks itself initialized; with arguments it also schedules
	 * setupFocusSearch after one second and loads. Later calls load only when no categories are
	 * held and no request is running. Example: a first call with null arguments loads nothing, and
	 * a second call with empty categories loads.
	 */
	public void refreshCategories() {
		if (!initialized) {
			initialized = true;
			if (getArguments() == null)
				return;
		} else {
			if (categories == null || categories.size() == 0) {
				if (loading)
					return;

				loadCategories();
			}

			return;
		}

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
		}, 1000);

		loadCategories();
	}

	/**
	 * Installs the focus listener on the grid frame. Left goes to MainActivity's current tab, and
	 * up goes to its search field. Otherwise up, down and right keep focus on the frame. The
	 * method returns early while the view does not exist, which is why it is called again from
	 * onResume and after the delayed post.
	 */
	public void setupFocusSearch() {
		if (isDetached() || getView() == null) 
			return;

		try {
			browseFrame = getView().findViewById(R.id.grid_frame);
			if (browseFrame == null)
				return;

			browseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
				@Override
				public View onFocusSearch(View focused, int direction) {
					// Outside MainActivity a left move falls through and returns null.
					if (direction == View.FOCUS_LEFT) { // Left
						if (getActivity() instanceof MainActivity) {
							return ((MainActivity) getActivity()).focusCurrentTab();
						}
					} else if (direction == View.FOCUS_UP) { // Top
						if (getActivity() instanceof MainActivity)
							return ((MainActivity) getActivity()).getSearchEdit();
						
						return browseFrame;
					} else if (direction == View.FOCUS_DOWN) { // Bottom
						return browseFrame;
					} else if (direction == View.FOCUS_RIGHT) { // Right
						return browseFrame;
					}

					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isEmpty() {
		return categories == null || categories.size() == 0;
	}

	/**
	 * Returns false when the view or grid frame is missing, so callers can tell that focus was not
	 * moved.
	 */
	public boolean requestBrowseFocus() {
		if (getView() == null) 
			return false;

		BrowseFrameLayout layout = getView().findViewById(R.id.grid_frame);
		if (layout == null)
			return false;

		layout.requestFocus();
		return true;
	}

	public void showLoading() {
		if (loadingHelper != null)
			loadingHelper.show();
	}

	/**
	 * The entrance transition is prepared only on a fresh creation; parseCategories starts it. The
	 * grid, adapter and listeners are created only when a non-blank "type" argument exists.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingHelper = getProgressBarManager();
		if (savedInstanceState == null)
			prepareEntranceTransition();
		
		Bundle args = getArguments();
		if (args == null) 
			return;

		type = args.getString("type");
		if (MyApplication.getInstance().isBlank(type))
			return;

		columnCount = 4;
		setupGrid();
		setupListeners();
	}

	@Override
	public void onDestroy() {
		// Pending requests are cancelled and the worker looper is stopped, so no parse starts
		// after destruction.
		cancelRequests();
		if (workerThread != null) {
			try {
				workerThread.quit();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		Logger.log("NewsCategoryFragment", "onResume type = " + type);
		// The focus listener is installed again on each resume, once the view exists.
		setupFocusSearch();

		super.onResume();
	}
}
