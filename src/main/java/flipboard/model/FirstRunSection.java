package flipboard.model;

/** A section that a new user starts with (from the first-launch configuration). */
public class FirstRunSection {
    public String remoteid;
    public String title;
    public String feedType;
    public String imageURL;
}
