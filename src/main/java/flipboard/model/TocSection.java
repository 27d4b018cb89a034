/*
 * Holds a section's server metadata in public fields; the two-argument constructor sets only the
 * id and title, leaving the rest null or false.
 */
package flipboard.model;

/** A section's metadata as the server sends it (its table-of-contents entry). */
public class TocSection {
    public String remoteid;
    public String title;
    public String description;
    public String imageUrl;
    public String feedType;
    public String service;
    public String authorDisplayName;
    public String authorUsername;
    public String rootTopic;
    public boolean pinned;
    public boolean boardLocked;
    public String boardId;

    /**
     * JSON parsing needs this, as for the sections AccountStore reads back.
     */
    public TocSection() {
    }

    public TocSection(String remoteid, String title) {
        this.remoteid = remoteid;
        this.title = title;
    }

    public String getRemoteid() {
        return remoteid;
    }
}
