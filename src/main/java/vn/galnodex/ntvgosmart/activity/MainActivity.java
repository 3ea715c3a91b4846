/*
 * Runs the main TV screen: a left bar of six menu items, a header bar with a search box, and a
 * ViewPager holding five content fragments. Focusing or clicking a menu item calls selectTab,
 * which records a tab code, marks that item selected, animates the bars and switches the pager
 * page; the pager's page-change listener then calls onTabSelected to stop or start playback in the
 * fragments. onKeyUp routes remote-control keys by two things: whether a player fragment is
 * active, and the current tab code. Delayed focus and refresh tasks run on main-looper handlers,
 * are cancelled on every tab change, and recheck currentTab and the activity state before they
 * touch views.
 */
package vn.galnodex.ntvgosmart.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.adapter.FragmentListPagerAdapter;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.app.PermissionChecker;
import vn.galnodex.ntvgosmart.fragment.HomeFragment;
import vn.galnodex.ntvgosmart.fragment.NewsCategoryFragment;
import vn.galnodex.ntvgosmart.fragment.RadioFragment;
import vn.galnodex.ntvgosmart.fragment.ReplayFragment;
import vn.galnodex.ntvgosmart.service.PushService;

public class MainActivity extends BaseActivity
{
    /**
     * Static reference to the running activity, set in onCreate and cleared in onDestroy, so
     * getInstance returns null before creation and after destruction.
     */
    private static MainActivity instance;

    private RelativeLayout searchLayout;
    private RelativeLayout headerBar;
    private ScrollView leftBar;
    private LinearLayout homeItem;
    private LinearLayout liveItem;
    private LinearLayout replayItem;
    private LinearLayout videoItem;
    private LinearLayout newsItem;
    private LinearLayout radioItem;
    private EditText searchEdit;

    /**
     * True while the header bar is hidden for the Live tab. It is set before hideHeaderBar starts
     * and cleared by showHeaderBar, so leaving Live replays the show animation once and later tab
     * changes skip it.
     */
    private boolean headerHidden;
    /**
     * Set when the left-bar show animation ends, just before liveItem is focused. selectTab reads
     * it to ignore the Live selection that this focus change triggers.
     */
    private boolean leftBarShown;

    private ViewPager pager;
    /**
     * List order fixes the pager page of each screen: 0 Home, 1 News, 2 Video, 3 Radio, 4 Replay.
     * selectTab and focusCurrentTab both depend on this mapping.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    private HomeFragment homeFragment;
    private NewsCategoryFragment newsFragment;
    private NewsCategoryFragment videoFragment;
    private RadioFragment radioFragment;
    private ReplayFragment replayFragment;

    /**
     * Milliseconds that selectTab waits after choosing Home before it focuses homeItem and reloads
     * Home content, so the left-bar animation can run first.
     */
    private int animationDelay = 500;

    /**
     * Each kind of delayed task has its own handler so that selectTab can cancel it by its
     * Runnable. All of them post to the main looper because the tasks touch views.
     */
    private final Handler autoHideHandler = new Handler(Looper.getMainLooper());
    private final Handler leftBarHandler = new Handler(Looper.getMainLooper());   // show
    private final Handler contentHandler = new Handler(Looper.getMainLooper());   // refresh
    private final Handler focusHandler = new Handler(Looper.getMainLooper());     // focus

    /**
     * Posted by selectTab with a 3000 ms delay when Live is chosen. It hides the left bar only if
     * Live is still the current tab, because the user may have moved on by then.
     */
    private final Runnable hideLeftBarTask = () -> {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (this.currentTab == 1) {
            hideLeftBar();
        }
    };

    /**
     * Shows the left bar and focuses homeItem, but only while Home is current. selectTab cancels
     * it through leftBarHandler whenever the tab changes.
     */
    private final Runnable showLeftBarTask = () -> {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (this.currentTab == 0) {
            showLeftBar();
            homeItem.requestFocus();
        }
    };

    /**
     * Reloads Home content after the Home tab has settled. The null check covers the case where
     * the fragment is not yet created.
     */
    private final Runnable refreshHomeTask = () -> {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (this.currentTab == 0) {
            if (homeFragment != null) {
                homeFragment.loadContent();
            }
            homeItem.requestFocus();
        }
    };

    /**
     * Puts focus back on the Home menu item after the delay; it does nothing if another tab was
     * chosen in the meantime.
     */
    private final Runnable focusHomeTask = () -> {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (this.currentTab == 0) {
            homeItem.requestFocus();
        }
    };

    /**
     * Holds a tab code, not a pager index: 0 Home, 1 Live, 3 News, 4 Video, 5 Radio, 6 Replay. It
     * stays -1 until the first selectTab call. Home and Live share pager page 0.
     */
    private int currentTab = -1;
    /**
     * Lets the replay item request focus again once, the first time it gains focus.
     */
    private boolean initialFocus = true;
    private boolean visibleFlag = true;
    private boolean enabledFlag = true;

    public static MainActivity getInstance () {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The instance is published before the fragments are created in startUp, so code that
        // calls getInstance during that setup finds this activity.
        instance = this;

        // startUp needs the bound views and the pager. Listeners are attached after it, so focus
        // changes made while the first tab is set up do not call back into selectTab.
        bindViews();

        startUp();

        setListeners();

        PushService pushService = new PushService(this);
        // A failure to start push handling is printed and swallowed, so creation of the activity
        // still completes.
        try {
            pushService.start(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Called from onCreate because registerForActivityResult must be registered before the
        // activity reaches the started state.
        requestNotificationPermission();
    }

    @Override
    protected void onDestroy() {
        // Only the auto-hide task is removed here. The other delayed tasks check isDestroyed and
        // isFinishing themselves before they touch views.
        autoHideHandler.removeCallbacks(hideLeftBarTask);
        setInstance(null);
        super.onDestroy();
    }

    /**
     * Handles remote-control keys on release. Back is checked first, then the D-pad, Menu and
     * media keys. A branch returns true when it consumes the key. D-pad and Menu keys that no
     * branch consumes fall through to the default handling at the end.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 1. Đang có player
            if (playerActive && playerFragment != null) {
                // The first Back with the control panel showing only hides the panel. A Back with
                // the panel hidden or missing tears down the player. For example, pressing Back
                // twice during playback first hides the controls and then closes the player.
                LinearLayout controlPanel = playerFragment.getMediaController();
                if (controlPanel != null && controlPanel.getVisibility() == View.VISIBLE) {
                    playerFragment.hideController();
                    return true;
                }

                // Tắt player
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The player fragment is removed and its frame hidden before the root layout is
                // shown again, so the main screen is not covered.
                transaction.remove(playerFragment);
                transaction.commit();

                FrameLayout frameLayout = findViewById(R.id.frameLayout);
                if (frameLayout != null) {
                    frameLayout.setVisibility(View.GONE);
                }

                // RETURN TO MAIN
                showRootLayout();

                // The player state is cleared before the tab-specific restore, so the calls below
                // behave as if no player were active.
                playerActive = false;
                playerFragment = null;

                // xử lý riêng theo tab
                if (currentTab == 6 && replayFragment != null) {
                    // Each tab restores its own state after the player closes: Replay stops
                    // replaying, Video refocuses its browse area, and Home resumes playback.
                    replayFragment.stopReplay();

                } else if (currentTab == 4 && videoFragment != null) {
                    videoFragment.requestBrowseFocus();

                } else if (currentTab == 0 && homeFragment != null) {
                    homeFragment.resumeOrPlay();

                    // The pending code records where focus was on Home when the player opened: 1
                    // returns focus to the slide layout, 2 to the list layout.
                    if (pendingRequestCode == 1) {
                        homeFragment.getSlideLayout().requestFocus();

                    } else if (pendingRequestCode == 2) {
                        homeFragment.getListLayout().requestFocus();
                    }
                }

                // Reset so that a later restoreFocus or Back does not reuse the old focus target.
                setPendingRequestCode(-1);
                return true;
            }

            // 2. Đang ở Live
            if (currentTab == 1) {
                // On Live, Back first closes the left bar if it is visible and otherwise returns
                // to Home. Live never reaches the exit dialog.
                if (leftBar.getVisibility() == View.VISIBLE) {
                    hideLeftBar();
                    return true;
                }

                selectTab(0);
                return true;
            }

            // 3. Các tab khác
            showExitDialog();
            // Back is consumed on every path, so the default Back behaviour never runs from here.
            return true;
        }

        // KEYCODE DPAD
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            // Điều khiển player
            if (playerActive && playerFragment != null) {
                // While a player is active, the first D-pad key with the panel gone only reveals
                // the panel and is consumed. Down hides the panel. Right is consumed while a
                // control has focus. Other keys continue to the tab logic below.
                LinearLayout controlPanel = playerFragment.getMediaController();
                if (controlPanel != null) {
                    if (controlPanel.getVisibility() == View.GONE) {
                        playerFragment.showController();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        playerFragment.hideController();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                            playerFragment.isControlFocused()) {
                        return true;
                    }
                }
            }

            // Điều khiển thanh điều hướng ở tab Live
            if (currentTab == 1) {
                // On Live with the left bar hidden, any direction except Left brings the bar back
                // and is consumed. Left is not consumed here, so it reaches the default handler.
                if (leftBar.getVisibility() != View.VISIBLE) {
                    if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                        showLeftBar();
                        return true;
                    }
                }

                // Điều khiển ở Home Fragment
            } else if (currentTab == 0) {
                // On Home, Right moves focus into the content unless the slide layout exists, is
                // showing and already has focus.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && homeFragment != null) {
                    RelativeLayout slide = homeFragment.getSlideLayout();
                    if (slide == null || slide.getVisibility() == View.GONE || !slide.isFocused()) {
                        homeFragment.focusContent();
                    }
                }

                // Điều khiển ở Video Fragment
            } else if (currentTab == 4) {
                // When requestBrowseFocus returns true on Video or News, focus is sent on to the
                // search box.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && videoFragment != null) {
                    if (videoFragment.requestBrowseFocus()) {
                        searchEdit.requestFocus();
                    }
                }

                // Điều khiển ở News Fragment
            } else if (currentTab == 3) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && newsFragment != null) {
                    if (newsFragment.requestBrowseFocus()) {
                        searchEdit.requestFocus();
                    }
                }
            }
        }

        // KEYCODE MENU
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            // Điều khiển player
            if (playerActive && playerFragment != null) {
                // With a player active, Menu toggles the control panel. On Live, Menu toggles the
                // left bar instead.
                LinearLayout controlPanel = playerFragment.getMediaController();
                if (controlPanel != null) {
                    if (controlPanel.getVisibility() == View.VISIBLE) {
                        playerFragment.hideController();
                    } else {
                        playerFragment.showController();
                    }
                    return true;
                }
            }

            if (currentTab == 1) {
                if (leftBar.getVisibility() != View.VISIBLE) {
                    showLeftBar();
                } else {
                    hideLeftBar();
                }
                return true;
            }
        }

        // KEYCODE MEDIA_PLAY_PAUSE
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Media keys split by tab. Home and Live control the Home fragment's player, Radio (5)
            // controls the radio player, and other tabs act only when a player fragment is active.
            // In that last case the panel is shown so the user sees the change. The key is always
            // consumed.
            if (currentTab != 0 && currentTab != 1) {
                if (currentTab == 5) {
                    if (radioFragment != null) radioFragment.togglePlayPause();
                } else {
                    // Player active
                    if (playerActive && playerFragment != null) {
                        playerFragment.togglePlayPause();
                        LinearLayout controlPanel = playerFragment.getMediaController();
                        if (controlPanel != null) {
                            if (controlPanel.getVisibility() != View.VISIBLE) {
                                playerFragment.showController();
                            }
                        }
                    }
                }

            } else {
                if (homeFragment != null) homeFragment.togglePlayPause();
            }
            return true;
        }

        // KEYCODE MEDIA_PLAY
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play follows the same routing as play/pause but only resumes.
            if (currentTab != 0 && currentTab != 1) {
                if (currentTab == 5) {
                    if (radioFragment != null) radioFragment.resumePlayback();
                } else {
                    if (playerActive && playerFragment != null) {
                        playerFragment.resumePlayback();
                        LinearLayout controlPanel = playerFragment.getMediaController();
                        if (controlPanel != null) {
                            if (controlPanel.getVisibility() != View.VISIBLE) {
                                playerFragment.showController();
                            }
                        }
                    }
                }
            } else {
                if (homeFragment != null) homeFragment.resumePlayback();
            }
            return true;
        }

        // KEYCODE MEDIA_PAUSE
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // Pause follows the same routing, pausing the chosen player.
            if (currentTab != 0 && currentTab != 1) {
                if (currentTab == 5) {
                    if (radioFragment != null) radioFragment.pausePlayback();
                } else {
                    if (playerActive && playerFragment != null) {
                        playerFragment.pausePlayback();
                        LinearLayout controlPanel = playerFragment.getMediaController();
                        if (controlPanel != null) {
                            if (controlPanel.getVisibility() != View.VISIBLE) {
                                playerFragment.showController();
                            }
                        }
                    }
                }
            } else {
                if (homeFragment != null) homeFragment.pausePlayback();
            }
            return true;
        }

        // KEYCODE MEDIA_STOP
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // Stop on Home, Live or Radio stops the refresh timer and releases the player. For a
            // player fragment, it only stops that fragment's refresh timer and shows the panel.
            if (currentTab != 0 && currentTab != 1) {
                if (currentTab == 5) {
                    if (radioFragment != null) {
                        radioFragment.stopRefreshTimer();
                        radioFragment.releasePlayer();
                    }
                } else {
                    if (playerActive && playerFragment != null) {
                        playerFragment.stopRefreshTimer();
                        LinearLayout controlPanel = playerFragment.getMediaController();
                        if (controlPanel != null) {
                            if (controlPanel.getVisibility() != View.VISIBLE) {
                                playerFragment.showController();
                            }
                        }
                    }
                }
            } else {
                if (homeFragment != null) {
                    homeFragment.stopRefreshTimer();
                    homeFragment.releasePlayer();
                }
            }
            return true;
        }

        // KEYCODE MEDIA_REWIND
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2 ||
                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // Rewind, and the L2 button, act only outside Home and Live and only with an active
            // player, but the key is consumed in every case.
            if (currentTab != 0 && currentTab != 1) {
                if (playerActive && playerFragment != null) {
                    playerFragment.rewind(false);
                }
            }
            return true;
        }

        // KEYCODE MEDIA_FAST_FORWARD
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R2 ||
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            // Fast forward, and the R2 button, use the same conditions as rewind.
            if (currentTab != 0 && currentTab != 1) {
                if (playerActive && playerFragment != null) {
                    playerFragment.fastForward(false);
                }
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; cancelled returns leave the current state as it is.
        if (resultCode == RESULT_OK) {
            // Quay lại từ SearchActivity
            if (requestCode == 100) {
                // Request 100 comes back from search, which released the Home player before it
                // opened. Home and Live restart playback, and after 500 ms Home focuses its menu
                // item again if it is still the current tab.
                if (currentTab == 0 || currentTab == 1) {
                    if (homeFragment != null) {
                        homeFragment.ensurePlayback();
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        if (isDestroyed() || isFinishing()) {
                            return;
                        }
                        if (currentTab == 0) {
                            homeItem.requestFocus();
                        }
                    }, 500);

                }

            } else if (requestCode == 101) {
                // Request 101 restores the same per-tab state that Back does when it closes a
                // player.
                if (currentTab == 6) {
                    if (replayFragment != null) {
                        replayFragment.stopReplay();
                    }

                } else if (currentTab == 4) {
                    if (videoFragment != null) {
                        videoFragment.requestBrowseFocus();
                    }

                } else if (currentTab == 0) {
                    restoreFocus();
                }
            }
        }
    }

    private void startSearchActivity(Bundle bundle, int requestCode) {
        openActivityForResult(SearchActivity.class, bundle, requestCode);
    }

    /**
     * Ignores position and reads the selected flags that selectTab has just set. Home and Live
     * keep the Home player running. Any other tab first stops and releases the Home and Radio
     * players, then loads its own content. For example, switching to Video releases both players
     * and refreshes the video categories.
     */
    private void onTabSelected(int position) {
        if (homeItem.isSelected()) {
            if (homeFragment != null) {
                homeFragment.ensurePlayback();
            }
            return;
        }
        if (liveItem.isSelected()) {
            if (homeFragment != null) {
                homeFragment.ensurePlayback();
            }
            return;
        }

        // Dừng player ở Home và Radio
        if (homeFragment != null) {
            homeFragment.stopRefreshTimer();
            homeFragment.releasePlayer();
        }
        if (radioFragment != null) {
            radioFragment.stopRefreshTimer();
            radioFragment.releasePlayer();
        }

        if (replayItem.isSelected()) {
            if (replayFragment != null) {
                replayFragment.loadReplayList();
            }
            return;
        }
        if (videoItem.isSelected()) {
            if (videoFragment != null) {
                videoFragment.refreshCategories();
            }
            return;
        }
        if (newsItem.isSelected()) {
            if (newsFragment != null) {
                newsFragment.refreshCategories();
            }
        }
        // Radio was released just above, so the radio tab reloads it here.
        if (radioItem.isSelected()) {
            if (radioFragment != null) {
                radioFragment.loadRadio();
            }
        }
    }

    /**
     * Switches to a tab code. It cancels pending delayed tasks, reselects the menu item, shows the
     * left bar, adjusts the header bar and moves the pager without a scroll animation.
     */
    public void selectTab(int tab)
    {
        // Bỏ qua lần focus vào tab Live ngay sau khi thanh bên trái hiện ra
        if (leftBarShown) {
            // The flag is cleared on any call. For example, when the left bar finishes showing, it
            // sets the flag and focuses liveItem; the focus listener then calls selectTab(1),
            // which returns here without switching to Live. A call for any other tab clears the
            // flag and goes on.
            leftBarShown = false;
            if (tab == 1) {
                return;
            }
        }

        // Guards calls made before the pager is bound.
        if (pager == null) {
            return;
        }

        // Xóa các lệnh ẩn hiện menu bar
        autoHideHandler.removeCallbacks(hideLeftBarTask);
        // Cancelling every pending task first leaves only the latest tab's delayed work. For
        // example, choosing Live and then Home within 3000 ms drops Live's auto-hide of the left
        // bar.
        leftBarHandler.removeCallbacks(showLeftBarTask);
        focusHandler.removeCallbacks(focusHomeTask);
        contentHandler.removeCallbacks(refreshHomeTask);

        // Set current tab
        currentTab = tab;

        // Bỏ chọn các tab
        homeItem.setSelected(false);
        // Every item is deselected before one is marked, so at most one stays selected.
        // onTabSelected depends on these flags.
        liveItem.setSelected(false);
        replayItem.setSelected(false);
        videoItem.setSelected(false);
        newsItem.setSelected(false);
        radioItem.setSelected(false);

        // Show menu bar
        showLeftBar();

        // 3 is the Radio page, which the Radio branch keeps. Tab codes not handled below go to
        // page 0.
        int pageIndex = 3;
        // Home
        if (tab == 0) {
            // Chọn tab
            homeItem.setSelected(true);
            // Home shows its menu, then focus and a content reload are posted after
            // animationDelay, once the bars have moved.
            homeFragment.showMenu();

            // Set focus
            focusHandler.postDelayed(focusHomeTask, animationDelay);

            // Refresh Home
            contentHandler.postDelayed(refreshHomeTask, animationDelay);

            // Show header bar
            if (headerHidden) {
                showHeaderBar();
            }
            pageIndex = 0;
            // Live
        } else if (tab == 1) {
            // The flag is set before the hide starts, so the next non-Live tab knows to replay the
            // show animation. Live hides Home's menu and video and auto-hides the left bar after
            // 3000 ms.
            headerHidden = true;

            // Chọn tab
            liveItem.setSelected(true);
            // Ẩn header bar
            hideHeaderBar();
            // Sang live
            homeFragment.hideMenuAndVideo();
            autoHideHandler.postDelayed(hideLeftBarTask, 3000);
            pageIndex = 0;
            // Replay
        } else if (tab == 6) {
            // Non-Home tabs make the header visible at once, then play the show animation only if
            // Live had hidden it.
            headerBar.setVisibility(View.VISIBLE);

            // Show header bar
            if (headerHidden) {
                showHeaderBar();
            }
            // Chọn tab
            replayItem.setSelected(true);
            pageIndex = 4;
            // Video
        } else if (tab == 4) {
            headerBar.setVisibility(View.VISIBLE);

            // Show header bar
            if (headerHidden) {
                showHeaderBar();
            }
            // Chọn tab
            pageIndex = 2;
            videoItem.setSelected(true);
            // News
        } else if (tab == 3) {
            headerBar.setVisibility(View.VISIBLE);

            // Show header bar
            if (headerHidden) {
                showHeaderBar();
            }
            // Chọn tab
            newsItem.setSelected(true);
            pageIndex = 1;
            // Radio
        } else if (tab == 5) {
            headerBar.setVisibility(View.VISIBLE);

            // Show header bar
            if (headerHidden) {
                showHeaderBar();
            }
            // Chọn tab
            radioItem.setSelected(true);
        } else {
            pageIndex = 0;
        }

        // Chuyển trang ở Home
        if (tab == 1) {
            // Live uses the Home page, with the Home fragment's menu and video hidden.
            pager.setCurrentItem(0, false);

            // Chuyển trang
        } else {
            pager.setCurrentItem(pageIndex, false);
        }
    }

    /**
     * The header is set to visible only when the animation ends. Clearing the flag first means a
     * repeated tab change does not start the animation again.
     */
    private void showHeaderBar()
    {
        headerHidden = false;

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.header_bar_show);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                headerBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        headerBar.startAnimation(animation);
    }

    private void hideHeaderBar()
    {
        // Skips the animation when the header is already gone. Otherwise it stays visible until
        // the hide animation ends.
        if (headerBar.getVisibility() == View.GONE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.header_bar_hide);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                headerBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        headerBar.startAnimation(animation);
    }

    private void hideLeftBar()
    {
        // The left bar becomes GONE only when its animation ends, so visibility checks made during
        // the animation still see VISIBLE.
        if (leftBar.getVisibility() == View.GONE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.left_bar_hide);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                leftBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        leftBar.startAnimation(animation);
    }

    public void showLeftBar()
    {
        // Skips the animation when the bar is already visible.
        if (leftBar.getVisibility() == View.VISIBLE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.left_bar_show);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the animation, focus goes to liveItem and leftBarShown marks that focus,
                // so that selectTab ignores the Live selection it causes.
                leftBar.setVisibility(View.VISIBLE);
                leftBarShown = true;
                liveItem.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        leftBar.startAnimation(animation);
    }

    public void playFocusAnimation(View v, boolean hasFocus)
    {
        // Plays the zoom only when focus is gained; losing focus starts no animation.
        if (hasFocus) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.left_bar_zoom_in);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }
            });
            v.startAnimation(animation);
        }
    }

    @Override
    public void onPause()
    {
        // Passing null removes every pending task and message on this handler.
        autoHideHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void finish()
    {
        // The Home player is released before the activity finishes, so playback does not go on
        // after the screen closes.
        if (homeFragment != null) {
            homeFragment.releasePlayer();
        }
        super.finish();
    }

    /**
     * Bind views.
     */
    private void bindViews() {
        // Image background
        ImageView imageBackground = findViewById(R.id.imageBackground);
        // The background image is loaded through the application helper.
        MyApplication.getInstance().loadResourceImage(this, imageBackground, R.drawable.img_background);

        // Search bar
        searchLayout = findViewById(R.id.layoutSearch);

        // HeaderBar & LeftBar
        headerBar = findViewById(R.id.layoutHeaderBar);
        leftBar = findViewById(R.id.layoutLeftBar);
        // Nút bên trái
        homeItem = findViewById(R.id.layoutItemBarHome);
        liveItem = findViewById(R.id.layoutItemBarLive);
        replayItem = findViewById(R.id.layoutItemBarReplay);
        videoItem = findViewById(R.id.layoutItemBarVideo);
        newsItem = findViewById(R.id.layoutItemBarNews);
        radioItem = findViewById(R.id.layoutItemBarRadio);

        // Từ khóa tìm kiếm
        searchEdit = findViewById(R.id.editSearch);

        // Pager
        pager = findViewById(R.id.pager);
    }

    /**
     * Set listeners.
     */
    private void setListeners() {
        // Each menu item selects its tab both on click and on focus. Moving along the left bar
        // with the D-pad therefore switches tabs without any click.
        homeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });

        liveItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        newsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3);
            }
        });

        videoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(4);
            }
        });

        radioItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(5);
            }
        });

        replayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(6);
            }
        });

        // Focus-Lose focus listeners
        homeItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                playFocusAnimation(v, hasFocus);
                if (hasFocus) {
                    selectTab(0);
                }
            }
        });

        liveItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                playFocusAnimation(v, hasFocus);
                if (hasFocus) {
                    selectTab(1);
                }
            }
        });

        replayItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                playFocusAnimation(v, hasFocus);
                if (hasFocus) {
                    selectTab(6);
                    // On the first focus only, replayItem requests focus again and the flag is
                    // cleared, so this happens once.
                    if (initialFocus) {
                        replayItem.requestFocus();
                        initialFocus = false;
                    }
                }
                // Replay playback is paused on every focus change of this item, whether focus is
                // gained or lost.
                if (replayFragment != null) {
                    replayFragment.pauseReplay();
                }
            }
        });

        videoItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                playFocusAnimation(v, hasFocus);
                if (hasFocus) {
                    selectTab(4);
                }
            }
        });

        newsItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                playFocusAnimation(v, hasFocus);
                if (hasFocus) {
                    selectTab(3);
                }
            }
        });

        radioItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                playFocusAnimation(v, hasFocus);
                if (hasFocus) {
                    selectTab(5);
                }
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The surrounding layout's selected state follows the field's focus, so the search
                // bar shows its highlighted state.
                searchLayout.setSelected(hasFocus);
            }
        });

        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; key-up events return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Left leaves the search box for the menu item of the current page.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        focusCurrentTab();
                        return true;

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down on Home goes to the slide when it is visible and otherwise into the
                        // content. On Video and News it is consumed only when requestBrowseFocus
                        // returns true; otherwise it falls through to false.
                        if (currentTab == 0) {
                            if (homeFragment != null) {
                                RelativeLayout slide = homeFragment.getSlideLayout();
                                if (slide != null && slide.getVisibility() == View.VISIBLE) {
                                    slide.requestFocus();
                                    return true;
                                } else {
                                    homeFragment.focusContent();
                                    return true;
                                }
                            }

                        } else if (currentTab == 4) {
                            if (videoFragment != null) {
                                if (videoFragment.requestBrowseFocus()) {
                                    return true;
                                }
                            }

                        } else if (currentTab == 3) {
                            if (newsFragment != null) {
                                if (newsFragment.requestBrowseFocus()) {
                                    return true;
                                }
                            }
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right is always consumed. On Home it moves focus into the slide or the
                        // content; on other tabs focus stays in the search box.
                        if (currentTab == 0) {
                            if (homeFragment != null) {
                                RelativeLayout slide = homeFragment.getSlideLayout();
                                if (slide != null && slide.getVisibility() == View.VISIBLE) {
                                    slide.requestFocus();
                                    return true;
                                } else {
                                    homeFragment.focusContent();
                                    return true;
                                }
                            }
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        // Right from News goes into the browse frame and is consumed even when the frame is
        // missing, so focus never leaves the item on its own.
        newsItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (newsFragment != null && newsFragment.getBrowseFrame() != null) {
                            newsFragment.getBrowseFrame().requestFocus();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        videoItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right from Video behaves the same way with the video browse frame.
                        if (videoFragment != null && videoFragment.getBrowseFrame() != null) {
                            videoFragment.getBrowseFrame().requestFocus();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        radioItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Left and Right are consumed on the radio item, so focus stays there.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Handle search event
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_UNSPECIFIED is accepted along with Done, Search and Go, so a plain
                // Enter also submits the search.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_GO) {

                    // Get data
                    String keyword = searchEdit.getText().toString().trim();
                    // A blank or whitespace-only keyword shows a message instead of opening the
                    // search.
                    if (keyword.isEmpty()) {
                        showMessageDialog(getString(R.string.msg_keyword_empty));
                        return true;
                    }

                    // Hide keyboard
                    hideKeyboard(searchEdit);
                    // The Home player is stopped before search opens. onActivityResult with
                    // request 100 restarts it through ensurePlayback.
                    if (homeFragment != null) {
                        homeFragment.stopRefreshTimer();
                        homeFragment.releasePlayer();
                    }

                    // Put data into bundle
                    Bundle bundle = new Bundle();
                    // The trimmed keyword is passed under "data", and request code 100 makes
                    // onActivityResult handle the return.
                    bundle.putString("data", keyword);
                    startSearchActivity(bundle, 100);
                    return true;
                }
                return false;
            }
        });

        replayItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right moves into the date layout only when the replay list has items;
                        // otherwise the key is left to the default focus search.
                        if (replayFragment != null && !replayFragment.isListEmpty()) {
                            replayFragment.getDateLayout().requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    public static void setInstance (MainActivity activity) {
        instance = activity;
    }

    /**
     * Start up.
     */
    private void startUp() {
        // Setup fragments
        setupFragments();
        // Select home tab
        selectTab(0);

        // Set focus flag
        searchEdit.setFocusable(false);
        // The search field and its layout cannot take focus during the first 1500 ms, so the first
        // tab's focus changes do not land in the search box and open the keyboard. After the delay
        // they become focusable again, with the keyboard hidden and focus cleared.
        searchLayout.setFocusable(false);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                searchEdit.setFocusable(true);
                searchLayout.setFocusable(true);
                // Ẩn bàn phím nếu có
                hideKeyboard(searchEdit);
                searchEdit.clearFocus();
                searchLayout.clearFocus();
            }
        }, 1500);
    }

    private void setupFragments()
    {
        // Fragments are added in pager order; see the page mapping on the fragments field.
        fragments = new ArrayList<>();

        homeFragment = new HomeFragment();
        fragments.add(homeFragment);

        newsFragment = new NewsCategoryFragment();
        Bundle newsBundle = new Bundle();
        // Both category fragments use the same class, and the "type" argument tells them which
        // content they show.
        newsBundle.putString("type", "news");
        newsFragment.setArguments(newsBundle);
        fragments.add(newsFragment);

        videoFragment = new NewsCategoryFragment();
        Bundle videoBundle = new Bundle();
        videoBundle.putString("type", "video");
        videoFragment.setArguments(videoBundle);
        fragments.add(videoFragment);

        radioFragment = new RadioFragment();
        fragments.add(radioFragment);

        replayFragment = new ReplayFragment();
        fragments.add(replayFragment);

        // Pager adapter
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);

        // Pager
        pager.setAdapter(adapter);
        // The limit equals the number of pages (5), so every fragment stays created. The selectTab
        // and onKeyUp calls then reach fragments that already have views.
        pager.setOffscreenPageLimit(fragments.size());

        // Pager change page listener
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // The search field cannot take focus while onTabSelected runs, so focus moved by
                // the tab's loading cannot land in it.
                searchEdit.setFocusable(false);
                searchLayout.setFocusable(false);

                // Respond
                onTabSelected(position);

                searchEdit.setFocusable(true);
                searchLayout.setFocusable(true);
            }
        });
    }

    /**
     * Focus current tab.
     *
     * @return the focused item
     */
    public View focusCurrentTab() {
        // Maps the current pager page back to its menu item. Page 0 is shared, so currentTab
        // decides between Home and Live. Any other page, including -1 when there is no pager,
        // focuses homeItem.
        View nextView = homeItem;

        switch (getCurrentPage()) {
            case 0:
                if (currentTab == 0) {
                    nextView = homeItem;
                } else {
                    nextView = liveItem;
                }
                break;
            case 1:
                nextView = newsItem;
                break;
            case 2:
                nextView = videoItem;
                break;
            case 3:
                nextView = radioItem;
                break;
            case 4:
                nextView = replayItem;
                break;
            default:
                //Do nothing
                break;
        }
        nextView.requestFocus();

        return nextView;
    }

    public int getCurrentPage() {
        if (pager != null) {
            return pager.getCurrentItem();
        }
        // -1 means the pager is not bound yet.
        return -1;
    }

    public EditText getSearchEdit() {
        return searchEdit;
    }

    public LinearLayout getHomeItem() {
        return homeItem;
    }

    public LinearLayout getReplayItem() {
        return replayItem;
    }

    /**
     * Restore focus.
     */
    public void restoreFocus() {
        // Resumes Home playback. When a focus target was recorded (1 slide, 2 list), it refocuses
        // that view after 300 ms if Home is still current. The pending code is reset in every case
        // where the fragment exists.
        if (homeFragment != null) {
            homeFragment.resumeOrPlay();

            if (pendingRequestCode == 1 || pendingRequestCode == 2) {
                RelativeLayout view = pendingRequestCode == 1
                        ? homeFragment.getSlideLayout() : homeFragment.getListLayout();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed() || isFinishing()) {
                            return;
                        }
                        if (currentTab == 0) {
                            view.requestFocus();
                        }
                    }
                }, 300);
            }
            setPendingRequestCode(-1);
        }
    }

    private void requestNotificationPermission()
    {
        // Runtime notification permission exists only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)
            boolean granted = PermissionChecker.INSTANCE.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (!granted) {
                ActivityResultLauncher<String[]> launcher =
                        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {});
                launcher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
        }
    }
}
