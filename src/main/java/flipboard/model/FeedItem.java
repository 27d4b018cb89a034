package flipboard.model;

/** An item of a feed (placeholder in the settings branch: only the member ActivityRouter reads). */
public class FeedItem {
    public String sourceURL;

    public String getSourceURL() {
        return sourceURL;
    }
}
