package i.a.a;

/*
 * Stand-in for the outside YouTube link extractor library (not available here):
 * the video's meta, its id (the "v" parameter of the watch link) and the page's title, which the
 * player receives and does not read.
 */
public class i {
    private final String videoId;
    private final String title;

    public i(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }
}
