/*
 * Full-screen host for PlayVideoFragment, which it adds to R.id.frameLayout with this activity's
 * intent extras as arguments, such as the item BaseActivity.openPlayer stores under "data".
 * onCreate must set the layout and find the container before the fragment is opened. After that,
 * onKeyUp turns remote and media keys into calls on the fragment, gated by the inherited
 * playerActive and playerFragment fields. Back with the controller hidden removes the fragment and
 * finishes, and every finish returns RESULT_OK to the caller.
 */
package vn.galnodex.ntvgosmart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.fragment.PlayVideoFragment;

public class PlayerActivity extends BaseActivity {
    private FrameLayout frameContainer;

    /**
     * With no extras the activity finishes at once. setRootLayoutFound(false) stops
     * BaseActivity.onKeyUp from swallowing back presses for the keyboard.
     */
    private void openPlayerFragment() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        setRootLayoutFound(false);
        playerActive = true;
        frameContainer.setVisibility(View.VISIBLE);
        // A recreated activity gets its player back from the saved state.
        playerFragment = (PlayVideoFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (playerFragment != null) {
            return;
        }
        // Only a fresh start gets here: the item bundle becomes the fragment's arguments, and
        // because commit is asynchronous, the fragment's views may not exist yet when onCreate
        // returns.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        playerFragment = new PlayVideoFragment();
        playerFragment.setArguments(bundle);
        transaction.add(R.id.frameLayout, playerFragment);
        transaction.commit();
    }

    private void initViews() {
        frameContainer = findViewById(R.id.frameLayout);
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent());
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // initViews must run first, because openPlayerFragment makes frameContainer visible.
        initViews();
        openPlayerFragment();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu toggles the controller between shown and hidden, and is always consumed, even when
        // there is no player.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (playerActive && playerFragment != null) {
                LinearLayout mediaController = playerFragment.getMediaController();
                if (mediaController != null) {
                    if (mediaController.getVisibility() == View.VISIBLE) {
                        playerFragment.hideController();
                    } else {
                        playerFragment.showController();
                    }
                }
            }
            return true;
        }

        // Back first hides a visible controller. A second back removes the fragment, clears the
        // player state and finishes, which returns RESULT_OK. With no player, back falls through
        // to BaseActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK && playerActive) {
            if (playerFragment != null) {
                LinearLayout mediaController = playerFragment.getMediaController();
                if (mediaController != null && mediaController.getVisibility() == View.VISIBLE) {
                    playerFragment.hideController();
                    return true;
                }

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(playerFragment);
                transaction.commit();
                playerActive = false;
                playerFragment = null;
                finish();
                return true;
            }
        }
        // Each media key is consumed whether or not a player exists, and after acting it shows the
        // controller if the controller is not visible.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (playerActive && playerFragment != null) {
                playerFragment.togglePlayPause();
                LinearLayout mediaController = playerFragment.getMediaController();
                if (mediaController != null && mediaController.getVisibility() != View.VISIBLE) {
                    playerFragment.showController();
                }
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (playerActive && playerFragment != null) {
                playerFragment.resumePlayback();
                LinearLayout mediaController = playerFragment.getMediaController();
                if (mediaController != null && mediaController.getVisibility() != View.VISIBLE) {
                    playerFragment.showController();
                }
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (playerActive && playerFragment != null) {
                playerFragment.pausePlayback();
                LinearLayout mediaController = playerFragment.getMediaController();
                if (mediaController != null && mediaController.getVisibility() != View.VISIBLE) {
                    playerFragment.showController();
                }
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (playerActive && playerFragment != null) {
                // Stop releases the player and still shows the controller afterwards.
                playerFragment.releasePlayer();
                LinearLayout mediaController = playerFragment.getMediaController();
                if (mediaController != null && mediaController.getVisibility() != View.VISIBLE) {
                    playerFragment.showController();
                }
            }
            return true;
        }
        // The gamepad L2 and R2 buttons share handling with the media rewind and fast-forward
        // keys.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2 || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (playerActive && playerFragment != null) {
                playerFragment.rewind(false);
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BUTTON_R2 || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (playerActive && playerFragment != null) {
                playerFragment.fastForward(false);
            }
            return true;
        }

        // On the D-pad, a GONE controller is shown and the key consumed; if the controller is not
        // GONE, only DOWN is consumed, and it hides the controller. Other directions fall through
        // to BaseActivity.onKeyUp, and so does a controller that is INVISIBLE rather than GONE,
        // unless the key is DOWN.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            if (playerActive && playerFragment != null) {
                LinearLayout mediaController = playerFragment.getMediaController();
                if (mediaController != null) {
                    if (mediaController.getVisibility() == View.GONE) {
                        playerFragment.showController();
                        return true;
                    } else {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            playerFragment.hideController();
                            return true;
                        }
                    }
                }
            }
        }

        // Keys not handled above go to BaseActivity.onKeyUp. Because rootLayoutFound is false
        // there, back is passed on.
        return super.onKeyUp(keyCode, event);
    }
}
