/*
 * Two hooks, one for each dialog button, so the caller can react to whichever button is chosen.
 */
package app.base.core.callback;

/**
 * The buttons of BaseActivity.showDialog.
 */
public interface ConfirmCallback {
    void onPositive();

    void onNegative();
}
