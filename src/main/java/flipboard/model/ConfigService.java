package flipboard.model;

/** A service the app knows (its own, or one the user can sign in to). */
public class ConfigService {
    public String id;
    public String name;
    /** The service's icon URL. */
    public String icon;
    /** True when the service keeps a read-later list. */
    public boolean readLater;

    public String getName() {
        return name != null ? name : id;
    }

    public String getIcon() {
        return icon;
    }
}
