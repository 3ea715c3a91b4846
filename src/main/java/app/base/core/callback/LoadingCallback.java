/*
 * A single hook that tells the caller whether the loading dialog ended by being cancelled.
 */
package app.base.core.callback;

/**
 * BaseActivity.showLoading reports here when the loading dialog is cancelled.
 */
public interface LoadingCallback {
    void onResult(boolean cancelled);
}
