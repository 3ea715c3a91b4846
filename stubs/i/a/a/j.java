package i.a.a;

/*
 * Stand-in for the outside YouTube link extractor library (not available here), with only the
 * members the player calls. D(url) fetches the watch page off the main thread, reads its
 * data-itag="N" href="URL" pairs and hands them, keyed by itag, to the listener on the main
 * thread: a(files, meta). A failed fetch delivers a(null, null); a page without pairs an empty
 * array. After i(...) (cancel) the listener is never called.
 */

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class j {
    /** Receives the extracted streams (itag -> file) and the video's meta. */
    public interface a {
        void a(SparseArray<k> files, i meta);
    }

    private static final Pattern PAIR = Pattern.compile("data-itag=\"(\\d+)\"\\s+href=\"([^\"]*)\"");
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern VIDEO_ID = Pattern.compile("[?&]v=([^&#]+)");

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private a listener;
    private volatile boolean cancelled;
    private Thread worker;

    public j(Context context) {
        this.context = context;
    }

    /** Sets the listener. */
    public void C(a listener) {
        this.listener = listener;
    }

    /** Starts fetching the page at url on a background thread. */
    public void D(final String url) {
        worker = new Thread(() -> {
            SparseArray<k> files = null;
            i meta = null;
            try {
                String page = fetch(url);
                files = new SparseArray<>();
                Matcher m = PAIR.matcher(page);
                while (m.find()) files.put(Integer.parseInt(m.group(1)), new k(unescape(m.group(2))));
                Matcher t = TITLE.matcher(page);
                Matcher v = VIDEO_ID.matcher(url);
                meta = new i(v.find() ? v.group(1) : "", t.find() ? unescape(t.group(1).trim()) : "");
            } catch (IOException | RuntimeException e) {
                files = null;
                meta = null;
            }
            final SparseArray<k> result = files;
            final i resultMeta = meta;
            if (cancelled) return;
            mainHandler.post(() -> {
                if (!cancelled && listener != null) listener.a(result, resultMeta);
            });
        }, "link-extractor");
        worker.setDaemon(true);
        worker.start();
    }

    /** Cancels the extraction (interrupting the fetch when asked); the listener is then never called. */
    public void i(boolean mayInterrupt) {
        cancelled = true;
        if (mayInterrupt && worker != null) worker.interrupt();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
