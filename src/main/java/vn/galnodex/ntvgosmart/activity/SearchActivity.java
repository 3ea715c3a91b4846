/*
 * Search screen that hosts a SearchFragment and routes remote-control key releases either to
 * search actions or, while the inherited playerActive flag is set, to the inherited
 * playerFragment's playback and controller methods. onCreate finds the fragment in the layout, and
 * onKeyUp switches on the key code. Search keys and onSearchRequested both go through
 * startVoiceSearch. Back first hides a visible controller, then tears the player down and returns
 * focus to the search text. finish always reports RESULT_OK to the caller.
 */
package vn.galnodex.ntvgosmart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.SearchEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.fragment.SearchFragment;

public class SearchActivity extends BaseActivity {
    /**
     * Set only when the fragment in R.id.fragmentSearch is a SearchFragment and null otherwise,
     * which is why every use checks it first.
     */
    private SearchFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentSearch);
        // instanceof is false for null, so a missing fragment leaves searchFragment null instead
        // of failing.
        if (fragment instanceof SearchFragment) {
            searchFragment = (SearchFragment) fragment;
        }
        setupKeyboardListener();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Cases that return true consume the key; BACK and the D-pad cases break out to
        // super.onKeyUp when the player is inactive or the key is not handled here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // Without a speech recognizer the search key only focuses the search field, and it
                // is consumed either way.
                if (SpeechRecognizer.isRecognitionAvailable(this)) {
                    return startVoiceSearch();
                } else if (searchFragment != null) {
                    searchFragment.requestSearchFocus();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                // With the player active and a controller view present, MENU only toggles the
                // controller; otherwise, including a null controller, it falls through to hiding
                // the keyboard.
                if (playerActive && playerFragment != null) {
                    LinearLayout media = playerFragment.getMediaController();
                    if (media != null) {
                        if (media.getVisibility() == View.VISIBLE) {
                            playerFragment.hideController();
                        } else {
                            playerFragment.showController();
                        }
                        return true;
                    }
                }
                if (searchFragment != null) {
                    searchFragment.hideKeyboard();
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back steps down in two stages: a visible controller is hidden first, and the
                // next Back removes the player fragment and hides its container.
                if (playerActive && playerFragment != null) {
                    if (playerFragment.getMediaController() != null && playerFragment.getMediaController().getVisibility() == View.VISIBLE) {
                        playerFragment.hideController();
                        return true;
                    }
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(playerFragment);
                    transaction.commit();
                    FrameLayout frameLayout = findViewById(R.id.frameLayout);
                    if (frameLayout != null) {
                        frameLayout.setVisibility(View.GONE);
                    }
                    // playerFragment is cleared only after the transaction has used it; the search
                    // text is then made focusable again so navigation returns to search.
                    playerActive = false;
                    setRootLayoutFound(true);
                    playerFragment = null;
                    if (searchFragment != null) {
                        searchFragment.setTextFocusable(true);
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Each media key below runs its player action and then shows a hidden controller
                // so the new state is visible; the key is consumed even with no active player.
                if (playerActive && playerFragment != null) {
                    playerFragment.togglePlayPause();
                    LinearLayout media = playerFragment.getMediaController();
                    if (media != null && media.getVisibility() != View.VISIBLE) {
                        playerFragment.showController();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (playerActive && playerFragment != null) {
                    playerFragment.resumePlayback();
                    LinearLayout media = playerFragment.getMediaController();
                    if (media != null && media.getVisibility() != View.VISIBLE) {
                        playerFragment.showController();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (playerActive && playerFragment != null) {
                    playerFragment.pausePlayback();
                    LinearLayout media = playerFragment.getMediaController();
                    if (media != null && media.getVisibility() != View.VISIBLE) {
                        playerFragment.showController();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (playerActive && playerFragment != null) {
                    // Stop releases the player but leaves playerActive and the fragment in place,
                    // so a later Back still removes it.
                    playerFragment.releasePlayer();
                    LinearLayout media = playerFragment.getMediaController();
                    if (media != null && media.getVisibility() != View.VISIBLE) {
                        playerFragment.showController();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (playerActive && playerFragment != null) {
                    playerFragment.rewind(false);
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (playerActive && playerFragment != null) {
                    playerFragment.fastForward(false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Only a GONE controller is shown by any direction key; with the controller shown,
                // DOWN hides it and the other directions go to super for normal focus movement.
                if (playerActive && playerFragment != null) {
                    LinearLayout media = playerFragment.getMediaController();
                    if (media != null) {
                        if (media.getVisibility() == View.GONE) {
                            playerFragment.showController();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            playerFragment.hideController();
                            return true;
                        }
                    }
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return startVoiceSearch();
    }

    /**
     * Starts recognition in the fragment, printing and swallowing any exception; without a
     * fragment it opens SearchActivity again. Always returns true so callers treat the key as
     * handled.
     */
    private boolean startVoiceSearch() {
        if (searchFragment != null) {
            try {
                searchFragment.startRecognition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            openActivity(SearchActivity.class);
        }
        return true;
    }

    @Override
    public void finish() {
        // Sets an empty RESULT_OK intent however the screen is closed, including through Back from
        // super.onKeyUp.
        setResult(RESULT_OK, new Intent());
        super.finish();
    }
}
