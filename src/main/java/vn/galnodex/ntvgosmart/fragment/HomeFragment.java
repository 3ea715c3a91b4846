/*
 * Drives a D-pad home screen that plays a live stream and shows two news tiles beside a sliding
 * menu panel. onCreateView finds the views, sizes the tiles and asks ContentLoader for the "live"
 * category. A non-blank reply is handed to the inherited player, and loadContent starts it once.
 * setNewsList fills the tiles from the first two items and wires focus zoom and click handlers,
 * which route through openNews to a web dialog or the player. showMenu and hideMenuAndVideo move
 * the menu, but its visibility only changes when the animation ends, so their early-return checks
 * depend on that.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

import app.callback.ResponseCallback;
import app.content.ContentLoader;
import app.content.DisplaySize;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.BaseActivity;
import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemNews;

public class HomeFragment extends PlayerFragment {

    /**
     * Set in onCreateView; every view lookup below goes through it, so the other methods need
     * onCreateView to have run with a non-null container.
     */
    private View rootView;
    /**
     * Replaced whole by setNewsList, so it can hold null after that call.
     */
    private ArrayList<ItemNews> newsList = new ArrayList<>();
    /**
     * Becomes true the first time playback is started; after that, loadContent only calls
     * ensurePlayback.
     */
    private boolean isLoading;
    /**
     * Trimmed stream address from the "live" category reply; stays null when the reply is blank or
     * fails.
     */
    private String liveLink;
    private LinearLayout videoLayout, mainContentLayout;
    private RelativeLayout menuLayout, videoLayout1, videoLayout2;
    private MenuFragment menuFragment;
    /**
     * Zero means not yet computed; getMenuHeight fills it lazily and keeps it.
     */
    private int menuHeight;
    private ProgressBar menuProgressBar;
    /**
     * Kept in fields so a new show or hide can cancel one still running on menuLayout.
     */
    private Animation showAnimation, hideAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container nothing is inflated and no field is set; that is why hideMenuAndVideo
        // and showMenu check menuLayout for null.
        if (container == null) return null;

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // initViews must come first, because loadLiveChannel sizes videoLayout1 and videoLayout2
        // and its key listeners use menuFragment.
        initViews();
        loadLiveChannel();
        setOverlayView(rootView.findViewById(R.id.imagePlayLabel));
        attachPlayerView(rootView.findViewById(R.id.playerView), rootView.findViewById(R.id.progressPlayer));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels a running hide first, but only after a hide has been created once. It returns early
     * when the menu is already GONE.
     */
    private void hideMenu() {
        if (hideAnimation != null) {
            hideAnimation.cancel();
            menuLayout.clearAnimation();
            menuLayout.animate().cancel();
        }
        if (menuLayout.getVisibility() == View.GONE) {
            return;
        }
        // The menu is set GONE and its margins are reset only in onAnimationEnd, so while the
        // animation runs the menu still counts as visible.
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_hide);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuLayout.setVisibility(View.GONE);

                // Change main content margins
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainContentLayout.getLayoutParams();
                // The params are edited in place without setLayoutParams, so the new margins apply
                // at the next layout pass.
                params.leftMargin = 0;
                params.rightMargin = 0;
                // Removes the dimen_5 padding that showMenu adds.
                mainContentLayout.setPadding(0, 0, 0, 0);

                // Change menu margin
                params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
                params.leftMargin = 0;
                params.rightMargin = 0;
            }
        });

        // With fill enabled before and after, the start transform applies before the first frame
        // and the end transform stays after the animation ends.
        hideAnimation.setFillEnabled(true);
        hideAnimation.setFillBefore(true);
        hideAnimation.setFillAfter(true);
        menuLayout.startAnimation(hideAnimation);
    }

    private void loadLiveChannel() {
        setupVideoLayouts();
        // The callback touches views and the activity, so it does nothing unless the request
        // succeeded, the fragment is still attached and the activity is neither finishing nor
        // destroyed.
        ContentLoader.requestCategories(getActivity(), "live", new ResponseCallback() {

            @Override
            public void onResult(boolean success, String data) {
                if (success && !isDetached() && getActivity() != null
                        && !getActivity().isFinishing()
                        && !getActivity().isDestroyed()) {

                    // A blank reply leaves liveLink null and playback is never started from here.
                    if (MyApplication.getInstance().isBlank(data)) return;

                    liveLink = data.trim();
                    setStreamUrl(liveLink);
                    // Playback starts here only if the activity shows page 0; see loadContent.
                    loadContent();
                }
            }
        });
    }

    private void setupVideoLayouts() {
        final DisplaySize size = new DisplaySize(getContext());
        // Both margin dimensions are converted from pixels to dp by dividing by density. They are
        // added to 10 dp and then turned back into pixels.
        float marginLeft = getActivity().getResources().getDimension(R.dimen.dimen_margin_left_bar)
                / getActivity().getResources().getDisplayMetrics().density
                + getActivity().getResources().getDimension(R.dimen.dimen_margin_right)
                / getActivity().getResources().getDisplayMetrics().density
                + 10;

        marginLeft = MyApplication.getInstance().dpToPx(getActivity(), marginLeft);
        // Each tile gets a quarter of the width left after the margin, scaled by 19/20, with
        // height at 8/10 of width. For example, a 1920 px screen with a 120 px margin gives 1800 /
        // 4 = 450, times 0.95 = 427.5, so 427 wide and 3416 / 10 = 341 high.
        final int width = (int) ((float) (size.getWidth() - marginLeft) / 4f * 19f / 20f);
        final int height = width * 8 / 10;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoLayout1.getLayoutParams();
        params.width = width;
        params.height = height;
        videoLayout1.setLayoutParams(params);
        videoLayout1.setBackground(getResources().getDrawable(R.drawable.bg_home_video));

        // Video 2
        params = (LinearLayout.LayoutParams) videoLayout2.getLayoutParams();
        params.width = width;
        params.height = height;
        videoLayout2.setLayoutParams(params);
        videoLayout2.setBackground(getResources().getDrawable(R.drawable.bg_home_video));

        // Moves focus by hand on key-down. Up goes to the activity's search field. Down goes to
        // tile 2 if it is visible, otherwise to the menu content. Left goes to the activity's home
        // item. Right asks focus for this tile again, so focus stays put. Returning true stops the
        // default focus search; other keys and key-up return false.
        videoLayout1.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            ((MainActivity) getActivity()).getSearchEdit().requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (videoLayout2.getVisibility() == View.VISIBLE) {
                                videoLayout2.requestFocus();
                            } else {
                                menuFragment.requestContentFocus();
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            ((MainActivity) getActivity()).getHomeItem().requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            videoLayout1.requestFocus();
                            return true;
                    }
                }
                return false;
            }
        });
        // The same routing for tile 2, except Up returns to tile 1 and Down always goes to the
        // menu content.
        videoLayout2.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            videoLayout1.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            menuFragment.requestContentFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            ((MainActivity) getActivity()).getHomeItem().requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            videoLayout2.requestFocus();
                            return true;
                    }
                }
                return false;
            }
        });
    }

    private void initViews() {
        mainContentLayout = rootView.findViewById(R.id.layoutHomeMainContent);
        menuLayout = rootView.findViewById(R.id.layoutMenu);
        videoLayout = rootView.findViewById(R.id.layoutHomeVideo);
        videoLayout1 = rootView.findViewById(R.id.layoutHomeVideo1);
        videoLayout2 = rootView.findViewById(R.id.layoutHomeVideo2);
        menuProgressBar = rootView.findViewById(R.id.progressMenu);
        // menuFragment stays null if the child in fragmentMenu is not a MenuFragment; focusContent
        // checks for that.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragmentMenu);
        if (fragment instanceof MenuFragment) {
            menuFragment = (MenuFragment) fragment;
        }
        // Writes the computed height into the menu panel's layout params so it is fixed before the
        // first layout.
        menuHeight = getMenuHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
        params.height = menuHeight;
        menuLayout.setLayoutParams(params);
    }

    public void hideMenuAndVideo() {
        if (menuLayout != null) {
            // The video area is hidden at once, while the menu hides only when its animation ends.
            videoLayout.setVisibility(View.GONE);
            hideMenu();
        }
    }

    public RelativeLayout getSlideLayout() {
        return videoLayout1;
    }

    public RelativeLayout getListLayout() {
        return videoLayout2;
    }

    public int getMenuHeight() {
        if (menuHeight == 0) {
            DisplaySize size = new DisplaySize(getActivity());
            // A fifth of the display height plus 30 px; for a 1080 px display that is 216 + 30 =
            // 246. Once non-zero the value is reused.
            menuHeight = size.getHeight() / 5 + 30;
        }
        return menuHeight;
    }

    public void loadContent() {
        if (!isDetached() && getActivity() != null) {
            // A later call after a start only asks the player to keep going rather than starting
            // it again.
            if (isLoading) {
                ensurePlayback();
                return;
            }
            // Start playback only while the activity shows page 0
            if (((MainActivity) getActivity()).getCurrentPage() != 0) {
                isLoading = false;
                return;
            }
            isLoading = true;
            // The start is posted through runOnUiThread, so this method can be called from any
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startPlayback();
                }
            });
        }
    }

    public void showMenu() {
        // Does nothing if the view was never created.
        if (menuLayout != null) {
            if (showAnimation != null) {
                showAnimation.cancel();
                menuLayout.clearAnimation();
                menuLayout.animate().cancel();
            }
            // getDimensionPixelSize rounds each dimension to whole pixels. These margins and the
            // padding are what hideMenu resets to zero.
            int marginLeftMenu = getResources().getDimensionPixelSize(R.dimen.dimen_margin_left_bar_menu);
            int marginLeft = getResources().getDimensionPixelSize(R.dimen.dimen_margin_left_bar);
            int marginRight = getResources().getDimensionPixelSize(R.dimen.dimen_margin_right);
            int padding = getResources().getDimensionPixelSize(R.dimen.dimen_5);

            // Change main content margins
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainContentLayout.getLayoutParams();
            params.leftMargin = marginLeft;
            params.rightMargin = marginRight;
            mainContentLayout.setPadding(padding, padding, padding, padding);

            // Change menu margin
            params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
            params.leftMargin = marginLeftMenu;
            params.rightMargin = marginRight;

            // Show menu
            showMenuAnimation();

            // Show video
            videoLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setNewsList(final ArrayList<ItemNews> newsList) {
        // UI changes below go through runOnUiThread, so this method can be called from a non-UI
        // thread.
        this.newsList = newsList;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The tile progress bar is hidden even when the list is null or empty.
                rootView.findViewById(R.id.progressVideo).setVisibility(View.GONE);
            }
        });
        // With no items, both tiles keep whatever content and visibility they had before.
        if (newsList == null || newsList.size() == 0) {
            return;
        }
        // A null first item hides tile 1 rather than filling it.
        if (newsList.get(0) != null) {
            final ItemNews item = newsList.get(0);

            final TextView titleText = videoLayout1.findViewById(R.id.textTitle);
            final TextView descriptionText = videoLayout1.findViewById(R.id.textDescription);
            final ImageView thumbnail = videoLayout1.findViewById(R.id.imageThumbnail);
            final ImageView playLabel = videoLayout1.findViewById(R.id.imagePlayLabel);

            // On focus change the title's selected state follows focus, and the tile zooms in or
            // out through animateVideoZoom.
            videoLayout1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, final boolean hasFocus) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            titleText.setSelected(hasFocus);
                            animateVideoZoom(videoLayout1, hasFocus);
                        }
                    });
                }
            });
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Concatenating with "" turns a null title into the text "null" instead of
                    // throwing.
                    titleText.setText(item.getTitle() + "");
                    // Locale.ENGLISH keeps the view-count formatting the same whatever the device
                    // locale is.
                    String time = String.format(Locale.ENGLISH, getContext().getString(R.string.news_time_view), item.getTimeView());
                    descriptionText.setText(time + "");
                    MyApplication.getInstance().loadImageWithPlaceholder(getContext(), thumbnail, item.getThumbnail(), R.drawable.img_loading);
                    // The play label shows for every type except "news"; getType must not return
                    // null here.
                    playLabel.setVisibility(item.getType().equals("news") ? View.GONE : View.VISIBLE);
                    videoLayout1.setVisibility(View.VISIBLE);
                }
            });
            videoLayout1.setClickable(true);
            videoLayout1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Request code 1 marks tile 1; openNews stores it on the activity.
                    openNews(item, 1);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoLayout1.setVisibility(View.GONE);
                }
            });
        }
        // The size check comes before get(1) so a one-item list hides tile 2 instead of throwing
        // IndexOutOfBoundsException.
        if (newsList.size() > 1 && newsList.get(1) != null) {
            final ItemNews item = newsList.get(1);

            final TextView titleText = videoLayout2.findViewById(R.id.textTitle);
            final TextView descriptionText = videoLayout2.findViewById(R.id.textDescription);
            final ImageView thumbnail = videoLayout2.findViewById(R.id.imageThumbnail);
            final ImageView playLabel = videoLayout2.findViewById(R.id.imagePlayLabel);
            videoLayout2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, final boolean hasFocus) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            titleText.setSelected(hasFocus);
                            animateVideoZoom(videoLayout2, hasFocus);
                        }
                    });
                }
            });
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(item.getTitle() + "");
                    String time = String.format(Locale.ENGLISH, getContext().getString(R.string.news_time_view), item.getTimeView());
                    descriptionText.setText(time + "");
                    MyApplication.getInstance().loadImageWithPlaceholder(getContext(), thumbnail, item.getThumbnail(), R.drawable.img_loading);
                    playLabel.setVisibility(item.getType().equals("news") ? View.GONE : View.VISIBLE);
                    videoLayout2.setVisibility(View.VISIBLE);
                }
            });
            videoLayout2.setClickable(true);
            videoLayout2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Request code 2 marks tile 2.
                    openNews(item, 2);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoLayout2.setVisibility(View.GONE);
                }
            });
        }
    }

    private void openNews(ItemNews item, int requestCode) {
        // Stops the refresh timer and pauses playback before anything opens over the screen.
        stopRefreshTimer();
        pausePlayback();
        ((MainActivity) getActivity()).setPendingRequestCode(requestCode);
        // Items of type "news" open in the web dialog. Type "video" or "audio" opens there too
        // when getContentType is "news". Any other item goes to openPlayer. Each type check calls
        // equals on the getter's result, so a null type throws.
        if (item.getType().equals("news")) {
            ((BaseActivity) getActivity()).showNewsWebDialog(item, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Focus is restored on dismiss only if the fragment is still attached to a
                    // MainActivity.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).restoreFocus();
                    }
                }
            });
        } else if ((item.getType().equals("video") || item.getType().equals("audio")) &&
                item.getContentType().equals("news")) {
            ((BaseActivity) getActivity()).showNewsWebDialog(item, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).restoreFocus();
                    }
                }
            });
        } else {
            ((BaseActivity) getActivity()).openPlayer(item);
        }
    }

    public void focusContent() {
        // Does nothing when no MenuFragment child was found in initViews.
        if (menuFragment != null) {
            menuFragment.requestContentFocus();
        }
    }

    public void showMenuAnimation() {
        if (menuLayout == null)  return;
        // Returns when the menu is already VISIBLE. The menu only becomes VISIBLE in
        // onAnimationEnd, so a second call during a running show starts a new animation; showMenu
        // cancels the old one first.
        if (menuLayout.getVisibility()== View.VISIBLE){
            return;
        }
        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_show);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuLayout.setVisibility(View.VISIBLE);
            }
        });
        showAnimation.setFillEnabled(true);
        showAnimation.setFillBefore(true);
        showAnimation.setFillAfter(true);
        menuLayout.startAnimation(showAnimation);
    }

    public void hideMenuLoading() {
        // Needs initViews to have run, or menuProgressBar is null.
        menuProgressBar.setVisibility(View.GONE);
    }

    /**
     * Zooms in when the tile gains focus and out when it loses it. Fill after keeps the final
     * scale, so a focused tile stays enlarged until the zoom-out runs.
     */
    public void animateVideoZoom(View videoLayout, boolean isShow) {
        int animId;
        if (isShow) {
            animId = R.anim.home_video_zoom_in;
        } else {
            animId = R.anim.home_video_zoom_out;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), animId);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        animation.setFillEnabled(true);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        videoLayout.startAnimation(animation);
    }
}
