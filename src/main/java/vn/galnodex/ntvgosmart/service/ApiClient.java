/*
 * Runs HTTP GET or form POST requests, each on a new thread, and keeps every request in flight in
 * one shared set. request adds a Call to the set and starts it. A finishing Call removes itself
 * and only then reports, so cancel, which empties the set, silences every request started before
 * it. isIdle reads the same set, and every access to the set is synchronized because calls finish
 * on their own threads.
 */
package vn.galnodex.ntvgosmart.service;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's HTTP client. Each request runs on its own thread and reports on that thread, so
 * callers post their UI work themselves.
 */
public class ApiClient {

    /**
     * Both methods run on the request's own thread, never on the main thread.
     */
    public interface ApiCallback {
        /**
         * A 2xx answer with its body.
         */
        void onSuccess(int status, String body);

        /**
         * Any other answer, or NO_RESPONSE when none arrived.
         */
        void onFailure(int status);
    }

    /**
     * No HTTP status is 0, so this tells a failed connection apart from an answer.
     */
    public static final int NO_RESPONSE = 0;
    /**
     * Sent only when asBrowser is true, together with an Accept header of text/html.
     */
    private static final String BROWSER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    /**
     * Calls that have started but have not yet reported or been cancelled, guarded by the set's
     * own lock.
     */
    private final Set<Call> calls = new HashSet<>();

    public ApiClient(Context context) {
    }

    public void request(boolean post, String url, RequestParams params, ApiCallback callback) {
        request(post, url, params, false, callback);
    }

    /**
     * post sends the parameters as a form body, otherwise they go in the query string. asBrowser
     * asks as a web browser does, for a page rather than an API answer.
     */
    public void request(boolean post, String url, RequestParams params, boolean asBrowser, ApiCallback callback) {
        // The call is registered before its thread starts, so a cancel issued right after request
        // already covers it.
        Call call = new Call(post, url, params, asBrowser, callback);
        synchronized (calls) {
            calls.add(call);
        }
        new Thread(call, "ApiClient").start();
    }

    /**
     * Drops every request in flight; their callbacks never arrive.
     */
    public void cancel() {
        synchronized (calls) {
            for (Call call : calls) {
                call.cancel();
            }
            // Emptying the set is what stops the callbacks: a call that finishes later finds
            // itself missing and returns quietly, even if its connection was not yet open to
            // disconnect.
            calls.clear();
        }
    }

    /**
     * True when no call is waiting to report; a cancelled call whose thread is still running does
     * not count.
     */
    public boolean isIdle() {
        synchronized (calls) {
            return calls.isEmpty();
        }
    }

    private class Call implements Runnable {
        private final boolean post;
        private final String url;
        private final RequestParams params;
        private final boolean asBrowser;
        private final ApiCallback callback;
        /**
         * Written on the request thread and read by cancel on another thread, hence volatile. It
         * is null until the connection opens.
         */
        private volatile HttpURLConnection connection;

        Call(boolean post, String url, RequestParams params, boolean asBrowser, ApiCallback callback) {
            this.post = post;
            this.url = url;
            this.params = params;
            this.asBrowser = asBrowser;
            this.callback = callback;
        }

        void cancel() {
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        @Override
        public void run() {
            // Stays NO_RESPONSE when the connection fails before any status arrives.
            int status = NO_RESPONSE;
            String body = null;
            try {
                String query = params == null ? "" : params.encode();
                // POST keeps the query for the body. Otherwise the query is appended with & when
                // the url already has one, so list?page=2 plus id=7 becomes list?page=2&id=7. An
                // empty query leaves the url unchanged.
                String target = post || query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
                connection = (HttpURLConnection) new URL(target).openConnection();
                // Allows 30 seconds to connect and 30 seconds for each read.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (asBrowser) {
                    connection.setRequestProperty("User-Agent", BROWSER_AGENT);
                    connection.setRequestProperty("Accept", "text/html");
                }
                if (post) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        // The form body is the same encoded string a GET would put in the query,
                        // sent as UTF-8 bytes.
                        out.write(query.getBytes("UTF-8"));
                    }
                }
                status = connection.getResponseCode();
                // Only 2xx bodies are read; any other status reaches onFailure with that status.
                if (status >= 200 && status < 300) {
                    body = read(connection.getInputStream());
                }
            } catch (IOException e) {
                // A failed connect, write or read, including one forced by cancel, lands here.
                // status keeps whatever was reached, and body stays null.
                e.printStackTrace();
            } finally {
                // Disconnects in every case, so the connection is released after a failure too.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            synchronized (calls) {
                // A cancelled call is no longer in the set and reports nothing.
                if (!calls.remove(this)) {
                    return;
                }
            }
            if (body != null) {
                callback.onSuccess(status, body);
            } else {
                callback.onFailure(status);
            }
        }
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks, decodes it as UTF-8 and closes the stream
     * whether or not the read succeeds.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
