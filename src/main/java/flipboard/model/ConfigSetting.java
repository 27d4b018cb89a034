package flipboard.model;

import java.util.List;

/** The app's settings from the server's config; each field holds its default until the config arrives. */
public class ConfigSetting {
    public int NetworkConnectionTimeoutSeconds = 15;
    public int NetworkReadTimeoutSeconds = 30;
    public int NetworkWriteTimeoutSeconds = 30;
    /** How many items of a section are kept on disk, a group counting as its sub-items. */
    public int MaxSavedItemCount = 50;
    public boolean BlockAdsInWebViews = true;
    /** The block list of ad hosts; a name without a scheme is a file of the API server. */
    public String AdBlockListUrl;
    public boolean EnforceNetworkPaused = false;
    public String AccountHelpURLString;
    public String AppRatingURL = "market://details?id=flipboard.app";
    public String FeedTemplateHTMLURLString;
    public List<String> PushNotificationSettings;
    /** The services the user can sign in to, besides the app's own. */
    public List<ConfigService> Services;
}
