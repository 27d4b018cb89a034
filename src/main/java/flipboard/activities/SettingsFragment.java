package flipboard.activities;

// placeholder until SettingsFragment is joined
public class SettingsFragment {
    public static final String APP_VERSION_DEFAULT = "0.0";
}
