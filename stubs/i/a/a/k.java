package i.a.a;

/*
 * Stand-in for the outside YouTube link extractor library (not available here):
 * one extracted stream; a() is its url.
 */
public class k {
    private final String url;

    public k(String url) {
        this.url = url;
    }

    /** The stream url. */
    public String a() {
        return url;
    }
}
