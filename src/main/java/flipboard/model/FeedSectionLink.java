package flipboard.model;

/** A link from an item to a section: its topic, its source or the section a section-link card opens. */
public class FeedSectionLink {
    public static final String TYPE_TOPIC = "topic";

    public String remoteid;
    public String title;
    public String type;
    public String feedType;
    public String imageURL;
    public String description;

    public String getRemoteid() {
        return remoteid;
    }
}
