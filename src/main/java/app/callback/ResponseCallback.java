/*
 * A single hook whose success flag decides whether data holds the wanted value or a message.
 */
package app.callback;

/**
 * Result of a ContentLoader request: on success the wanted value (a link), otherwise a message.
 */
public interface ResponseCallback {
    void onResult(boolean success, String data);
}
