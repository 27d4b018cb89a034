/*
 * Builds one section of the settings screen, chosen by an integer in the fragment arguments, and
 * reacts to taps and value changes in it. onCreate inflates the section's XML, removes or adds
 * preferences (account rows, notification boxes, log switches) and binds summaries.
 * onPreferenceTreeClick routes each tap by key to an activity, another section or a dialog.
 * summaryListener and updateSummary keep the summaries in step with stored values. Most values go
 * through the host activity's shared preferences, while push notification flags are held in memory
 * and sent to the account store when the fragment is destroyed; changes to hosts, version, locale
 * or app mode end in a prompt to restart the app.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.format.DateUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import flipboard.analytics.Analytics;
import flipboard.analytics.AnalyticsConstants;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.ServiceIconDrawable;
import flipboard.gui.dialog.DialogHelper;
import flipboard.gui.dialog.ProgressDialog;
import flipboard.gui.settings.FLCheckBoxPreference;
import flipboard.gui.settings.FLPreference;
import flipboard.io.NetworkManager;
import flipboard.json.JsonParser;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigEdition;
import flipboard.model.ConfigService;
import flipboard.model.SectionPageTemplate;
import flipboard.model.UserState;
import flipboard.service.Account;
import flipboard.service.AccountStore;
import flipboard.service.FileLoader;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardManager.EmptyTask;
import flipboard.service.HintManager;
import flipboard.service.OfflineFetchTask;
import flipboard.service.ServerConfig;
import flipboard.service.ServiceRegistry;
import flipboard.toolbox.MapUtil;
import flipboard.toolbox.ObservableUtil;
import flipboard.toolbox.events.NoopSubscriber;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityRouter;
import flipboard.util.BrowserHelper;
import flipboard.util.Callback;
import flipboard.util.ContentCacheUtil;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Log2;
import flipboard.util.LogPrefs;
import flipboard.util.RateUtil;
import flipboard.widget.FlipboardWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings screen.
 */
public final class SettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private static final String[] testPrefKeys = {"always_allow_rotation", "detail_to_detail_on_phone", "pref_key_test_activity_lab", "pref_key_hidden_comments_test"};
    private static final String[] experimentPrefKeys = {"pref_key_first_launch_experiment_override", "pref_key_wipe_persistent_hints_usage", "pref_key_follow_discovery_insert"};
    /**
     * Built-in API hosts. showServerDialog merges them with the custom hosts saved under
     * "server_base_urls" and lists both; Reset in that dialog keeps only these and the production
     * host as the stored choice.
     */
    public static final HashSet<String> serverUrls = new HashSet<String>(Arrays.asList(new String[] { "https://fbprod.flipboard.com", "https://bogus.flipboard.com", "https://gumby.flipboard.com", "https://fbchina.flipboard.com", "https://staging.flipboard.com"}));
    /**
     * Short version name, read once when the class loads. It seeds "app_version_value" in the
     * tools section, and it is what the version dialog's Default button, or typing the unchanged
     * base number, stores again.
     */
    public static final String appVersion = AppInfo.getVersionNameShort();
    /** The stored version AppInfo compares with when no override was ever saved. */
    public static final String APP_VERSION_DEFAULT = "0.0";
    /**
     * Splits a version into the numeric base (group 1), any "-override" markers (group 2) and the
     * rest from a dash on (group 3). Example: "4.2.1-override-beta" gives "4.2.1", "-override" and
     * "-beta". The whole string must match, so any text after the digits and dots has to begin
     * with a dash.
     */
    private static final Pattern versionPattern = Pattern.compile("([0-9\\.]+)(-override)*(-.*)*");
    /**
     * Numeric part of appVersion, set in the static block below. The version dialog compares the
     * typed number with it to decide whether an override suffix is needed.
     */
    static final String baseVersion;
    /**
     * Built-in ad hosts, merged with the saved custom ones in showAdServerDialog in the same way
     * as the API hosts.
     */
    public static final HashSet<String> adServerUrls = new HashSet<String>(Arrays.asList(new String[] { "https://ad-beta.flipboard.com", "https://ad.flipboard.com" }));
    /**
     * Choices of the locale dialog. The first and last entries are matched by their exact text in
     * showLocaleDialog and updateSummary, so their wording has to change together with those
     * methods.
     */
    public static final String[] localeOptions = {"System Provided", "en_US", "en_UK", "en_AU", "en_CA", "fr_FR",
            "de_DE", "es_ES", "it_IT", "nl_NL", "ja_JP", "zh_CN", "zh_TW", "zh_HK", "ko_KR", "pt_BR", "pt_PT",
            "Custom..."};
    /**
     * True when the VM heap limit is above 63 MiB, that is 66,060,288 bytes. It becomes the
     * default of "animate_gifs" and, when false, that box is removed from the advanced section.
     */
    public static final boolean highMemory = Runtime.getRuntime().maxMemory() > 63 * 1024L * 1024;
    /**
     * Static, so the choice lasts as long as the process and is shared by every instance; it is
     * never written to preferences. Null means no template is forced, and the summary then reads
     * "Not forced".
     */
    public static SectionPageTemplate forcedSectionTemplate;

    final FlipboardManager manager = FlipboardManager.instance;
    /**
     * Loader and listener of the latest loadContentGuide call. They are replaced as a pair, and
     * onDestroy detaches the listener so no load result reaches a destroyed fragment.
     */
    FileLoader contentGuideLoader;
    FileLoader.FileListener contentGuideListener;

    /**
     * Set by the first click on a notification box. It makes onDestroy send pushSettings to the
     * account store, and it stops a late server answer from overwriting what the user clicked.
     */
    boolean pushSettingsChanged;
    /**
     * Push notification flags by server key. It starts as the account store's copy, or as an empty
     * map that the server answer fills in.
     */
    Map<String, Boolean> pushSettings;
    /**
     * Same object as activity, cast to FlipboardActivity in onCreate; any other host makes that
     * cast throw ClassCastException.
     */
    FlipboardActivity host;
    /**
     * False while onCreate binds the preferences, so the first summaryListener calls made by
     * bindPreference do not show a restart prompt or send analytics.
     */
    boolean created = false;
    Activity activity;
    /**
     * Set when the fragment was opened to show one preference's dialog. A choice in the widget,
     * mobile data or content guide flows then finishes the host with RESULT_OK.
     */
    boolean openedFromDialog = false;
    /**
     * Taken from the host in onCreate; every read and write in this fragment goes through this one
     * object.
     */
    SharedPreferences prefs;

    /**
     * Notify of changes to a preference, and update summary to the chosen value.
     */
    final Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The listener is also called directly by bindPreference and the text dialogs with a
            // stored String, besides the framework's own values; toString covers both.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A value with no matching entry, such as the empty string bindPreference passes
                // when nothing is stored, gives index -1 and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null); // Set the summary to reflect the new value.
            } else {
                preference.setSummary(stringValue);
            }
            // The key must be non-null, since a switch on a null String throws
            // NullPointerException.
            switch (preference.getKey()) {
                case "pref_app_mode":
                case "pref_key_first_launch_experiment_override":
                    // Skipped during onCreate, where the only call comes from bindPreference with
                    // the already stored value and nothing has changed that needs a restart.
                    if (created) {
                        showRestartDialog();
                    }
                    break;
                case "pref_font_size":
                    // A user change is stored first: this listener runs before the
                    // ListPreference saves, and applyFontScale reads the stored value.
                    if (fontSizeChanged) {
                        prefs.edit().putString("pref_font_size", stringValue).apply();
                    }
                    AppInfo.applyFontScale();
                    if (fontSizeChanged) {
                        host.refresh();
                    }
                    // So the first call, from bindPreference in onCreate, only applies the stored
                    // scale, while each later call also stores the value and refreshes the host.
                    fontSizeChanged = true;
                    break;
                case "pref_key_follow_discovery_insert":
                    if (created) {
                        // A stored "0" maps to the analytics default; any other value is passed on
                        // as it is. The cast needs a String, which both bindPreference and a
                        // ListPreference supply.
                        Analytics.setFollowDiscoveryInsert("0".equals(value) ? AnalyticsConstants.FOLLOW_DISCOVERY_INSERT_DEFAULT : (String) value);
                    }
                    break;
            }
            // Returning true lets the framework store the new value for real changes; for the
            // direct calls it is ignored.
            return true;
        }
    };
    /**
     * Declared after summaryListener but read only when the listener runs, so its initial false is
     * already set by the first call.
     */
    boolean fontSizeChanged = false;
    static {
        // If appVersion does not fit versionPattern, matches() returns false and group(1) throws
        // IllegalStateException, which fails initialization of the class.
        Matcher matcher = versionPattern.matcher(appVersion);
        //noinspection ResultOfMethodCallIgnored
        matcher.matches(); // MUST be invoked for group matching.
        baseVersion = matcher.group(1);
    }

    /**
     * Convenient way to create the SettingsFragment from external activities.
     *
     * @param preferenceId section of settings to show
     * @param dialog       key of a preference to open right away, or null
     */
    public static SettingsFragment newInstance(int preferenceId, String dialog) {
        // The section id selects a branch of the switch in onCreate: 0 general, 1 notifications, 2
        // advanced, 3 content cache, 4 tools, 5 labs, 6 log configuration and 7 experiments. Any
        // other id inflates no preferences.
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("pref_section_key", preferenceId);
        bundle.putString("pref_dialog", dialog);
        settingsFragment.setArguments(bundle);
        return settingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        host = ((FlipboardActivity) activity);
        prefs = host.prefs;
        // Must run before addPreferencesFromResource, so inflated preferences read and write the
        // app's one preference store, the same file as prefs.
        getPreferenceManager().setSharedPreferencesName(activity.getPackageName() + "_preferences");
        Bundle arguments = getArguments();
        // getInt gives 0 when the key is missing, which selects the general section.
        int sectionKey = arguments.getInt("pref_section_key");
        String dialogPref = arguments.getString("pref_dialog");
        switch (sectionKey) {
            case 0: {
                addPreferencesFromResource(R.xml.prefs_general);
                PreferenceCategory accountCategory = (PreferenceCategory) findPreference("pref_cat_general");
                Preference aboutPref = findPreference("pref_about");
                updateSummary(aboutPref);
                // The framework starts this intent, and those set for read later and blocked
                // users, because onPreferenceTreeClick returns false for their keys.
                aboutPref.setIntent(new Intent(activity, AboutActivity.class));
                Preference editProfilePref = findPreference("pref_edit_profile");
                Preference accountsPref = findPreference("pref_accounts");
                Preference signUpPref = findPreference("pref_sign_up");
                Preference signInPref = findPreference("pref_sign_in");
                Preference signOutPref = findPreference("pref_sign_out");
                // Anonymous users keep sign up and sign in; signed-in users keep edit profile,
                // accounts and sign out. Exactly one of the two groups is removed, so the category
                // never shows both.
                if (manager.getAccountStore().isAnonymous()) {
                    accountCategory.removePreference(editProfilePref);
                    accountCategory.removePreference(signOutPref);
                    accountCategory.removePreference(accountsPref);
                } else {
                    accountCategory.removePreference(signUpPref);
                    accountCategory.removePreference(signInPref);
                }
                findPreference("pref_cat_options");
                Preference readLater = findPreference("pref_read_later");
                updateSummary(readLater);
                readLater.setIntent(new Intent(activity, ReadLaterActivity.class));
                findPreference("pref_blocked_users").setIntent(new Intent(activity, ManageBlockedUsersActivity.class));
                // Loads the guide without a picker; when the file arrives the editions are stored
                // and the content guide summary is set.
                loadContentGuide(false);

                // Binding applies the stored font scale once without refreshing the host; see the
                // font size case in summaryListener.
                bindPreference(findPreference("pref_font_size"));
                updateSummary(findPreference("pref_muted_sources"));
                updateSummary(findPreference("pref_widget_updates"));
                updateSummary(findPreference("pref_reduce_data"));
                updateSummary(findPreference("pref_content_cache"));
                populateAccountSettings();
                ((PreferenceScreen) findPreference("preference_screen_general")).removePreference(findPreference("pref_cat_internal"));
                break;
            }
            case 1: {
                addPreferencesFromResource(R.xml.prefs_notifications);
                populateNotificationSettings();
                break;
            }
            case 2: {
                addPreferencesFromResource(R.xml.prefs_advanced);
                PreferenceCategory category = (PreferenceCategory) findPreference("pref_cat_advanced");
                Preference animateGifs = findPreference("animate_gifs");
                // The default follows highMemory, and below the limit the box is removed from the
                // category altogether.
                animateGifs.setDefaultValue(highMemory);
                if (!highMemory) {
                    category.removePreference(animateGifs);
                }
                // This fragment's own onPreferenceChange handles only the two keys registered in
                // this section; every other key keeps its default behaviour.
                findPreference("fullscreen").setOnPreferenceChangeListener(this);
                category.removePreference(findPreference("pref_fetch_for_offline"));
                findPreference("pref_key_autoplay_video_in_feeds").setOnPreferenceChangeListener(this);
                break;
            }
            case 3:
                addPreferencesFromResource(R.xml.prefs_content_cache);
                Preference cacheStatus = findPreference("pref_content_cache_status");
                // When getCacheStatus returns null, the summary from the XML is left as it is.
                Pair status = ContentCacheUtil.getCacheStatus();
                if (status != null) {
                    cacheStatus.setSummary(StringFormatter.format(getString(R.string.settings_content_cache_header_format), status.first, status.second));
                }
                bindPreference(findPreference("cache_location"));
                bindPreference(findPreference("cache_size"));
                // This section needs a SettingsActivity host, or the cast throws. Request code 2
                // is the one onActivityResult answers by refreshing the content cache summary.
                SettingsActivity settingsActivity = (SettingsActivity) host;
                settingsActivity.pendingRequestCode = 2;
                settingsActivity.pendingResultCode = Activity.RESULT_OK;
                settingsActivity.hasPendingResult = true;
                break;
            case 4: {
                addPreferencesFromResource(R.xml.prefs_tools);
                Preference server = findPreference("server_baseurl");
                // Each default is written before binding because bindPreference reads the stored
                // string with an empty default, and the summary would otherwise stay blank on
                // first use.
                if (!prefs.contains("server_baseurl")) {
                    prefs.edit().putString("server_baseurl", "https://fbprod.flipboard.com").apply();
                }
                bindPreference(server);
                Preference appVersionPreference = findPreference("app_version_value");
                if (!prefs.contains("app_version_value")) {
                    prefs.edit().putString("app_version_value", appVersion).apply();
                }
                bindPreference(appVersionPreference);
                Preference flipMagProxyServer = findPreference("flipmag_proxy_server");
                if (!prefs.contains("flipmag_proxy_server")) {
                    prefs.edit().putString("flipmag_proxy_server", "http://cdn.flipboard.com/flipmag-beta/flipmag").apply();
                }
                bindPreference(flipMagProxyServer);
                Preference adServer = findPreference("adserver_baseurl");
                if (!prefs.contains("adserver_baseurl")) {
                    prefs.edit().putString("adserver_baseurl", "https://ad.flipboard.com").apply();
                }
                bindPreference(adServer);
                // These keys are not bound to summaryListener; updateSummary builds their text,
                // and the dialogs that edit them call it again after each change.
                updatePreference("ad_override");
                updatePreference("order_override");
                updateSummary(findPreference("locale_override"));
                updateSummary(findPreference("override_rss_html"));
                bindPreference(findPreference("pref_app_mode"));
                bindPreference(findPreference("pref_key_flip_orientation"));
                updateSummary(findPreference("pref_key_force_section_template"));
                break;
            }
            case 5: {
                addPreferencesFromResource(R.xml.prefs_labs);
                findPreference("pref_key_test_activity_lab").setIntent(new Intent(host, TestActivity.class));
                break;
            }
            case 6:
                addPreferencesFromResource(R.xml.prefs_configure_logs);
                populateLogSettings();
                break;
            case 7:
                addPreferencesFromResource(R.xml.prefs_experiments);
                bindPreference(findPreference("pref_key_first_launch_experiment_override"));
                bindPreference(findPreference("pref_key_follow_discovery_insert"));
        }
        // From here on, summaryListener may show restart prompts and send analytics for real
        // changes.
        created = true;

        // The named preference is looked up in this section only and skipped when absent. Its tap
        // handling runs at once, as if the user had tapped it.
        if (dialogPref != null) {
            openedFromDialog = true;
            Preference preference = findPreference(dialogPref);
            if (preference != null) {
                onPreferenceTreeClick(getPreferenceScreen(), preference);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the general section has this preference; elsewhere findPreference returns null and
        // nothing is done. The text is rebuilt on each resume.
        Preference aboutPref = findPreference("pref_about");
        if (aboutPref != null) {
            updateSummary(aboutPref);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are cleared together, so a later loadContentGuide call starts from an empty
        // pair.
        if (contentGuideLoader != null && contentGuideListener != null) {
            contentGuideLoader.removeListener(contentGuideListener);
            contentGuideLoader = null;
            contentGuideListener = null;
        }
        // Push flags are sent once here and only when a box was clicked; the clicks themselves
        // change only the in-memory map.
        if (pushSettingsChanged) {
            manager.getAccountStore().setPushSettings(pushSettings);
        }
    }

    /**
     * Load preference list for notification settings. It populates preferences based on
     * notification types returned from server.
     */
    private void populateNotificationSettings() {
        // The usage event is sent each time this section is built.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).
                set(UsageEvent.CommonEventData.type, "notification_settings").
                submit();
        AccountStore accountStore = manager.getAccountStore();
        pushSettings = accountStore.getPushSettings();
        // Null means the store holds no copy yet; the empty map is then filled from the server.
        if (pushSettings == null) {
            pushSettings = new android.support.v4.util.ArrayMap<>();
            // The boxes then show the settings the server holds, once they come (unless one was ticked first).
            ObservableUtil.observeOnMain(accountStore.loadPushSettings()).subscribe(new NoopSubscriber<Map<String, Boolean>>() {
                @Override
                public void onNext(Map<String, Boolean> settings) {
                    // A click made before the answer arrives wins: the server values are dropped,
                    // and the boxes keep the state the user gave them.
                    if (pushSettingsChanged) return;
                    pushSettings.putAll(settings);
                    for (Map.Entry<String, Boolean> setting : settings.entrySet()) {
                        // Only boxes already added below are found; keys the server returns
                        // without a box are still kept in the map.
                        Preference box = findPreference(setting.getKey());
                        if (box instanceof CheckBoxPreference) ((CheckBoxPreference) box).setChecked(setting.getValue());
                    }
                }
            });
        }

        PreferenceCategory category = ((PreferenceCategory) findPreference("pref_cat_notifications"));
        // The box list comes from the server config, not from pushSettings. A null list adds no
        // boxes, leaving the category as the XML defines it.
        List<String> notificationKeys = ServerConfig.getConfig().PushNotificationSettings;
        if (notificationKeys != null) {
            for (final String key : notificationKeys) {
                FLCheckBoxPreference checkBox = new FLCheckBoxPreference(activity);
                // Not persistent, so nothing is written to shared preferences; pushSettings is the
                // only state behind these boxes.
                checkBox.setPersistent(false);
                checkBox.setKey(key);
                checkBox.setTitle(FlipboardManager.getNotificationTitle(key));
                // A key missing from the map shows as unchecked.
                checkBox.setChecked(MapUtil.getBoolean(pushSettings, key, false));
                checkBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        CheckBoxPreference check = (CheckBoxPreference) preference;
                        // Flips the value held in pushSettings. When the key is absent, the
                        // checkbox state before this click (it has already toggled) is the
                        // starting point.
                        boolean notificationOn = !MapUtil.getBoolean(pushSettings, check.getKey(), !check.isChecked());
                        pushSettings.put(check.getKey(), notificationOn);
                        pushSettingsChanged = true;
                        // The event type is the title in lower case with spaces turned into
                        // underscores, so "Breaking News" becomes "breaking_news". Subscribe or
                        // unsubscribe follows the box's checked state.
                        UsageEvent.create(check.isChecked() ? UsageEvent.EventAction.subscribe :
                                UsageEvent.EventAction.unsubscribe,
                                UsageEvent.EventCategory.push_message).set(UsageEvent.CommonEventData.type,
                                check.getTitle().toString().toLowerCase().replaceAll(" ", "_")).
                                submit();
                        return true;
                    }
                });
                category.addPreference(checkBox);
            }
        }
    }

    private void populateAccountSettings() {
        PreferenceCategory accountCategory = (PreferenceCategory) findPreference("pref_cat_account_settings");
        List<ConfigService> configServices = null;
        // A service counts only if a class named after it exists: the id "example" gives
        // "flipboard.settings.Example". The first character is upper-cased, so the id must be
        // non-empty or substring throws.
        for (ConfigService service : FlipboardManager.getServices()) {
            String className = StringFormatter.format("flipboard.settings.%s%s", service.id.substring(0, 1).toUpperCase(Locale.US), service.id.substring(1));
            try {
                Class.forName(className);
                if (configServices == null) {
                    configServices = new ArrayList<ConfigService>();
                }
                configServices.add(service);
            } catch (ClassNotFoundException e) {
                // Not found.
            }
        }
        // With no matching service the account category is removed from the general screen.
        if (configServices != null && !configServices.isEmpty()) {
            for (final ConfigService service : configServices) {
                // The service with the id compared here gets no row of its own.
                if (!"flipboard".equals(service.id)) {
                    // The row's summary and the extras sent on click come from the stored account
                    // for the service.
                    final Account account = manager.getAccountStore().getAccount(service.id);
                    FLPreference preference = new FLPreference(activity);
                    preference.setPersistent(false);
                    preference.setTitle(service.getName());
                    preference.setSummary(account.profile.getScreenname());
                    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(host, ServiceSettingsActivity.class);
                            intent.putExtra("account_name", service.getName());
                            intent.putExtra("account_image", account.profile.getImage());
                            intent.putExtra("account_username", account.profile.getScreenname());
                            intent.putExtra("account_id", service.id);
                            // Request 5: onActivityResult refreshes the host when the service
                            // screen returns RESULT_OK.
                            startActivityForResult(intent, 5);
                            return true;
                        }
                    });
                    preference.setIcon(new ServiceIconDrawable(service.getIcon()));
                    accountCategory.addPreference(preference);

                }
            }
        } else {
            ((PreferenceScreen) findPreference("preference_screen_general")).removePreference(accountCategory);
        }
    }

    private void populateLogSettings() {
        PreferenceCategory category = (PreferenceCategory) findPreference("pref_cat_key_configure_logs");
        // One box per logger name, keyed and titled by that name, with its checked state read from
        // the logger.
        for (final String name : Log2.getLogNames()) {
            final FLCheckBoxPreference checkBox = new FLCheckBoxPreference(activity);
            checkBox.setKey(name);
            checkBox.setTitle(name);
            checkBox.setChecked(Log2.getLogger(name).isEnabled());
            checkBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log2 logger = Log2.getLogger(name);
                    // The click toggles the logger's own state and sets the box to match, rather
                    // than taking the box's toggled value.
                    boolean enabled = !logger.isEnabled();
                    checkBox.setChecked(enabled);
                    if (logger.isEnabled() != enabled) {
                        logger.setEnabled(enabled);

                        // Only enabled loggers are stored: on is written as true and off removes
                        // the key, so an absent key means off.
                        SharedPreferences.Editor editor = LogPrefs.getLogPrefs().edit();
                        if (enabled) {
                            editor.putBoolean(logger.prefKey, true);
                        } else {
                            editor.remove(logger.prefKey);
                        }
                        editor.apply();
                        // Logs the new state through Log2 itself, naming the logger's preference
                        // key.
                        Log2.log(Log2.LogLevel.DEBUG, StringFormatter.format("%s: logging %s", logger.prefKey, logger.isEnabled() ? "on" : "off"));
                    }
                    return true;
                }
            });
            category.addPreference(checkBox);
        }
    }

    /**
     * The key must belong to the current section, or findPreference returns null and updateSummary
     * throws on getKey.
     */
    final void updatePreference(String key) {
        updateSummary(findPreference(key));
    }

    private void updateSummary(Preference preference) {
        String summary;
        int dataInt;
        AccountStore accountStore;
        String overrideValue;
        // Builds the text for known keys and sets it once at the end. The forced template case
        // sets its own text and returns early, and unknown keys return without changing anything.
        switch (preference.getKey()) {
            case "pref_about":
                // Formats the app title, version name and build number, as in "Title 1.2, 345".
                summary = StringFormatter.format("%s %s, %d", getString(R.string.flipboard_app_title), AppInfo.getVersionName(), AppInfo.getBuildNumber());
                break;
            case "pref_read_later":
                accountStore = manager.getAccountStore();
                StringBuilder sb = new StringBuilder();
                // Names every read-later service that has an account, joined by ", ". Two such
                // services give "A, B"; with none, the "none" string is shown.
                for (ConfigService service : ServiceRegistry.getReadLaterServices()) {
                    Account account = accountStore.getAccount(service.id);
                    if (account != null) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(service.getName());
                    }
                }
                if (sb.length() == 0) {
                    sb.append(getResources().getString(R.string.settings_read_later_none));
                }
                summary = sb.toString();
                break;
            case "pref_international_content_guides":
                if (FlipboardManager.getCurrentEdition() != null) {
                    summary = FlipboardManager.getCurrentEdition().displayName;
                } else {
                    summary = getResources().getString(R.string.settings_content_guide_none);
                }
                break;
            case "pref_muted_sources":
                accountStore = manager.getAccountStore();
                UserState.State state = accountStore.getUserState().state;
                dataInt = 0;
                // Null data counts as zero, and a null author list counts as zero authors.
                // Example: 2 authors and 1 domain give 3 and the plural format; exactly 1 uses the
                // singular one.
                if (state.data != null) {
                    dataInt = (state.data.mutedAuthors != null ? state.data.mutedAuthors.size() : 0) + state.data.mutedSourceDomains.size();
                }
                if (dataInt > 0) {
                    summary = StringFormatter.format(getResources().getString(dataInt == 1 ? R.string.settings_muted_authors_singular_format : R.string.settings_muted_authors_plural_format), dataInt);
                } else {
                    summary = getResources().getString(R.string.settings_muted_authors_none);
                }
                break;
            case "pref_widget_updates":
                // The interval is in milliseconds. Above 36,000,000 (ten hours) reads daily, any
                // other positive value hourly, and zero or below never. The dialog's one hour thus
                // shows hourly and its twelve hours daily.
                long frequency = FlipboardWidgetManager.getInstance().getUpdateInterval();
                if (frequency > 36000000L) {
                    summary = getResources().getString(R.string.widget_config_daily);
                } else if (frequency > 0) {
                    summary = getResources().getString(R.string.widget_config_hourly);
                } else {
                    summary = getResources().getString(R.string.widget_config_never);
                }
                break;
            case "pref_reduce_data":
                String option = NetworkManager.INSTANCE.getMobileDataSetting();
                // Same mapping as the data usage dialog and its listener. The indexes must
                // stay aligned with R.array.pref_data_usage.
                switch (option) {
                    case "enabled":
                        dataInt = 0;
                        break;
                    case "ondemand_video_only":
                        dataInt = 1;
                        break;
                    case "ondemand":
                        dataInt = 2;
                        break;
                    case "disabled":
                        dataInt = 3;
                        break;
                    default:
                        // An unknown setting gives -1, and the second switch then sets a null
                        // summary.
                        dataInt = -1;
                        break;
                }
                switch (dataInt) {
                    case 0:
                        summary = getString(R.string.settings_mobile_data_enabled);
                        break;
                    case 1:
                        summary = getString(R.string.settings_mobile_data_not_load_video_but_load_image);
                        break;
                    case 2:
                        summary = getString(R.string.settings_mobile_data_not_load_video_and_image);
                        break;
                    case 3:
                        summary = getString(R.string.settings_mobile_data_disabled);
                        break;
                    default:
                        summary = null;
                        break;
                }
                break;
            case "pref_content_cache":
                // The defaults apply when nothing is stored, and any location other than
                // "external" shows as internal. Example: nothing stored gives the external label
                // followed by ", 128MB".
                String cacheLocation = prefs.getString("cache_location", "external");
                String cacheSize = prefs.getString("cache_size", "128MB");
                String location;
                if ("external".equals(cacheLocation)) {
                    location = getResources().getString(R.string.settings_content_cache_external);
                } else {
                    location = getResources().getString(R.string.settings_content_cache_internal);
                }
                summary = location + ", " + cacheSize;
                break;
            case "pref_key_force_section_template":
                // Reads the static template instead of preferences and returns, so the shared
                // setSummary at the end is skipped.
                preference.setSummary(forcedSectionTemplate == null ? "Not forced" : forcedSectionTemplate.getName());
                return;
            case "order_override":
                overrideValue = prefs.getString("order_override", null);
                summary = "Not overridden";
                if (overrideValue != null) {
                    summary = overrideValue;
                }
                break;
            case "locale_override":
                // The default is the first locale choice; showLocaleDialog removes the key when
                // that choice is made, so no override also reads this way.
                summary = prefs.getString("locale_override", "System Provided");
                break;
            case "override_rss_html":
                // Shows the stored override, else the template URL from the server config, else a
                // localhost placeholder.
                summary = prefs.getString("override_rss_html", ServerConfig.getConfig().FeedTemplateHTMLURLString != null ? ServerConfig.getConfig().FeedTemplateHTMLURLString : "http://localhost/template.html");
                break;
            case "ad_override":
                overrideValue = prefs.getString("ad_override", null);
                summary = "Not overridden";
                if (overrideValue != null) {
                    summary = overrideValue;
                }
                break;
            default:
                // Keys with no case, such as "flipmag2_url", keep whatever summary they had.
                return;
        }
        preference.setSummary(summary);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // Returns true where the tap is fully handled here. Cases that break reach return false,
        // which leaves the tap to the framework; that is how the intents set in onCreate for
        // about, read later and blocked users get started.
        switch (preference.getKey()) {
            case "pref_help":
                HelpshiftHelper.showHelp(host);
                return true;
            case "pref_authorize_web_login":
                ActivityRouter.openWebLogin(host, null, "settings");
                return true;
            case "pref_edit_profile":
                // Request 7747 for the profile editor.
                startActivityForResult(new Intent(activity, UpdateAccountActivity.class), 7747);
                return true;
            case "pref_accounts":
                startActivity(GenericFragmentActivity.createIntent(activity, getString(R.string.your_accounts), GenericFragmentActivity.TYPE_ACCOUNTS, "settings"));
                return true;
            case "pref_sign_in":
                // Sign in and sign up share request 6; a RESULT_OK answer makes onActivityResult
                // relaunch the app at LaunchActivity.
                AccountLoginActivity.startForResult(activity, true, false, "settings", 6);
                return true;
            case "pref_sign_up":
                AccountLoginActivity.startForResult(activity, false, false, "settings", 6);
                return true;
            case "pref_sign_out":
                DialogHelper.Builder builder = new DialogHelper.Builder(activity).setTitle(StringFormatter.format(getString(R.string.confirm_sign_out_title_format), "Flipboard"));
                builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manager.signOut(host);
                    }
                }).setNegativeButton(R.string.cancel_button, null).setMessage(R.string.confirm_sign_out_msg_flipboard).show();
                return true;
            case "pref_international_content_guides":
                // Loads the guide with a picker. The picker appears only once the file is loaded
                // and parsed.
                loadContentGuide(true);
                return true;
            case "pref_notification_settings":
                // Passes section id 1, the notifications branch of onCreate; the other section
                // cases below pass 2, 3, 4, 5, 7 and 6 in the same way.
                ActivityRouter.showSettingsSection(activity, 1, null);
                return true;
            case "pref_muted_sources":
                startActivityForResult(new Intent(activity, MuteActivity.class), 4);
                return true;
            case "pref_advanced":
                ActivityRouter.showSettingsSection(activity, 2, null);
                return true;
            case "pref_content_cache":
                ActivityRouter.showSettingsSection(activity, 3, null);
                return true;
            case "pref_content_cache_clear":
                DialogHelper.Builder cacheDialog = new DialogHelper.Builder(activity);
                cacheDialog.setTitle(R.string.settings_content_cache).setMessage(R.string.settings_content_cache_confirm).
                        setNegativeButton(R.string.cancel_button, null).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the browser cache, then offers a restart.
                        BrowserHelper.clearCache();
                        showRestartDialog();
                    }
                }).show();
                return true;
            case "pref_widget_updates":
                final FlipboardWidgetManager widgetManager = FlipboardWidgetManager.getInstance();
                long updateFrequency = widgetManager.getUpdateInterval();
                final SharedPreferences preferences = FlipboardWidgetManager.getPrefs(activity);
                // A stored interval of -1 is written back as 0 in the widget preferences before
                // the dialog opens. The local copy keeps -1, which still selects index 0.
                if (updateFrequency == -1) {
                    preferences.edit().putInt(FlipboardWidgetManager.PREF_UPDATES, 0).apply();
                }
                int checkedIndex;
                // Index 0 for never, 1 for intervals under 7,200,000 ms (2 hours), 2 for anything
                // longer. This must match R.array.pref_widget_updates and the listener below.
                if (updateFrequency <= 0) {
                    checkedIndex = 0;
                } else if (updateFrequency > 0 && updateFrequency < 7200000L) {
                    checkedIndex = 1;
                } else {
                    checkedIndex = 2;
                }
                new DialogHelper.Builder(activity).setTitle(R.string.widget_config_title).setSingleChoiceItems(getResources().getTextArray(R.array.pref_widget_updates), checkedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        int value = 0;
                        switch (which) {
                            case 1: {
                                // Index 1 stores one hour and index 2 twelve hours, both in
                                // milliseconds; index 0 leaves 0. The int cast holds, since twelve
                                // hours is 43,200,000.
                                value = (int) DateUtils.HOUR_IN_MILLIS;
                                break;
                            }
                            case 2: {
                                value = (int) (DateUtils.HOUR_IN_MILLIS * 12L);
                                break;
                            }
                        }

                        // Zero is only stored; setUpdateInterval is called just for positive
                        // values.
                        preferences.edit().putInt(FlipboardWidgetManager.PREF_UPDATES, value).apply();
                        if (value > 0) {
                            widgetManager.setUpdateInterval(value);
                        }

                        updatePreference("pref_widget_updates");
                        if (openedFromDialog) {
                            host.setResult(Activity.RESULT_OK);
                            host.finish();
                        }
                    }
                }).show();
                break;
            case "pref_reduce_data":
                String[] items = getResources().getStringArray(R.array.pref_data_usage);
                int dataUsageInt;
                // Same string-to-index mapping as in updateSummary; -1 opens the dialog with no
                // item checked.
                switch (NetworkManager.INSTANCE.getMobileDataSetting()) {
                    case "enabled":
                        dataUsageInt = 0;
                        break;
                    case "ondemand_video_only":
                        dataUsageInt = 1;
                        break;
                    case "ondemand":
                        dataUsageInt = 2;
                        break;
                    case "disabled":
                        dataUsageInt = 3;
                        break;
                    default:
                        dataUsageInt = -1;
                        break;
                }
                new DialogHelper.Builder(activity).setTitle(R.string.settings_mobile_data).setSingleChoiceItems(items, dataUsageInt, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The indexes must follow R.array.pref_data_usage. The choice takes effect
                        // on the tap itself, since this dialog has no Done button.
                        switch (which) {
                            case 0: {
                                NetworkManager.INSTANCE.setMobileData("enabled");
                                break;
                            }
                            case 1: {
                                NetworkManager.INSTANCE.setMobileData("ondemand_video_only");
                                break;
                            }
                            case 2: {
                                NetworkManager.INSTANCE.setMobileData("ondemand");
                                break;
                            }
                            case 3: {
                                NetworkManager.INSTANCE.setMobileData("disabled");
                                break;
                            }
                        }

                        updatePreference("pref_reduce_data");
                        if (openedFromDialog) {
                            host.setResult(Activity.RESULT_OK);
                            host.finish();
                        }
                    }
                }).show();
                break;
            case "pref_fetch_for_offline": {
                new OfflineFetchTask(host, manager.getAccountStore().sections).start();
                break;
            }
            case "pref_tools":
                ActivityRouter.showSettingsSection(activity, 4, null);
                break;
            case "pref_key_labs":
                ActivityRouter.showSettingsSection(activity, 5, null);
                break;
            case "pref_key_experiments":
                ActivityRouter.showSettingsSection(activity, 7, null);
                break;
            case "pref_key_requests_log": {
                startActivity(GenericFragmentActivity.createIntent(activity, "Request Log", GenericFragmentActivity.TYPE_REQUEST_LOG, "settings"));
                break;
            }
            case "pref_key_configure_logs":
                ActivityRouter.showSettingsSection(activity, 6, null);
                break;
            case "pref_key_changelog":
                // The changelog is a bundled asset page loaded into a WebView that becomes the
                // dialog's content.
                WebView changeLogWebView = new WebView(host);
                changeLogWebView.loadUrl("file:///android_asset/changelog.html");
                new DialogHelper.Builder(host).setTitle("Changelog").setView(changeLogWebView).setPositiveButton("Done", null).show();
                break;
            case "server_baseurl":
                showServerDialog();
                break;
            case "app_version_value": {
                // Reuses the shared one-field dialog layout; the key listener lets only digits and
                // dots be typed.
                View layout = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText input = layout.findViewById(R.id.edit_text);
                input.setHint(R.string.enter_app_version);
                input.setRawInputType(InputType.TYPE_CLASS_PHONE);
                input.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                final String version = prefs.getString("app_version_value", appVersion);
                Matcher matcher = versionPattern.matcher(version);
                final String suffix;
                // Only the numeric part is editable. Group 3 is carried into the Done listener.
                if (matcher.matches()) {
                    String value = matcher.group(1);
                    input.setText(value);
                    input.setSelection(value.length());
                    suffix = matcher.group(3) != null ? matcher.group(3) : ""; //group(2) is the -override part.
                } else {
                    suffix = "";
                }
                new DialogHelper.Builder(activity).setTitle(R.string.pref_app_version_value).setView(layout)
                        .setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Spaces are stripped. Typing the base number restores the real
                                // appVersion; any other number is stored as number + "-override" +
                                // the kept suffix. Example: with appVersion "4.2.1-beta" stored,
                                // the suffix is "-beta"; typing "4.3" stores "4.3-override-beta",
                                // typing "4.2.1" stores "4.2.1-beta".
                                String newValue = input.getText().toString().trim().replace(" ", "");
                                if (SettingsFragment.baseVersion.equals(newValue)) {
                                    saveAppVersion(SettingsFragment.appVersion);
                                } else {
                                    newValue = newValue + "-override" + suffix;
                                    saveAppVersion(newValue);
                                }

                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Default stores the real appVersion, just as typing the base
                                // number does.
                                saveAppVersion(SettingsFragment.appVersion);
                            }
                        }).create().showDialog();
                break;
            }
            case "flipmag_proxy_server": {
                View layout = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText input = layout.findViewById(R.id.edit_text);
                input.setHint(R.string.enter_url);
                input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                input.setText(prefs.getString("flipmag_proxy_server", "http://cdn.flipboard.com/flipmag-beta/flipmag"));
                new DialogHelper.Builder(activity).setTitle(R.string.pref_flipmag_proxy_host).setView(layout)
                        .setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Stored as typed minus spaces, with no URL check. The summary is
                                // updated by calling summaryListener directly, because this dialog
                                // raises no framework change event.
                                String newValue = input.getText().toString().trim().replace(" ", "");
                                prefs.edit().putString("flipmag_proxy_server", newValue).apply();
                                summaryListener.onPreferenceChange(findPreference("flipmag_proxy_server"), newValue);
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putString("flipmag_proxy_server", "http://cdn.flipboard.com/flipmag-beta/flipmag").apply();
                                summaryListener.onPreferenceChange(findPreference("flipmag_proxy_server"), "http://cdn.flipboard.com/flipmag-beta/flipmag");
                            }
                        }).create().showDialog();
                break;
            }
            case "adserver_baseurl":
                showAdServerDialog();
                break;
            case "ad_override": {
                View layout = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText input = layout.findViewById(R.id.edit_text);
                input.setHint(R.string.internal_ad_override);
                input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                // Shows an empty field when no override is stored.
                input.setText(prefs.getString("ad_override", null));
                new DialogHelper.Builder(activity).setTitle(R.string.internal_ad_override).setView(layout)
                        .setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Confirm stores the field text; Default removes the key, which
                                // updateSummary shows as "Not overridden". The order override
                                // dialog below works the same way.
                                prefs.edit().putString("ad_override", String.valueOf(input.getText())).apply();
                                updatePreference("ad_override");
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                prefs.edit().remove("ad_override").apply();
                                updatePreference("ad_override");
                            }
                        }).show();
                break;
            }
            case "order_override": {
                View layout = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText input = layout.findViewById(R.id.edit_text);
                input.setHint(R.string.internal_order_override);
                input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                input.setText(prefs.getString("order_override", null));
                new DialogHelper.Builder(activity).setTitle(R.string.internal_order_override).setView(layout)
                        .setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putString("order_override", String.valueOf(input.getText())).apply();
                                updatePreference("order_override");
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                prefs.edit().remove("order_override").apply();
                                updatePreference("order_override");
                            }
                        }).show();
                break;
            }
            case "flipmag2_url":
                View layout = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText input = layout.findViewById(R.id.edit_text);
                input.setHint(R.string.pref_flipmag_2_url);
                input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                // Default removes the key, so later reads fall back to the built-in URL given as
                // the default here.
                input.setText(prefs.getString("flipmag2_url", "http://cdn.flipboard.com/flipmag2"));
                new DialogHelper.Builder(activity).setTitle(R.string.pref_flipmag_2_url).setView(layout)
                        .setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putString("flipmag2_url", String.valueOf(input.getText())).apply();
                                updatePreference("flipmag2_url");
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                prefs.edit().remove("flipmag2_url").apply();
                                updatePreference("flipmag2_url");
                            }
                        }).show();
                break;
            case "locale_override":
                showLocaleDialog();
                break;
            case "override_rss_html": {
                View layout2 = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText locationInput = layout2.findViewById(R.id.edit_text);
                locationInput.setHint(R.string.enter_url);
                locationInput.setText(prefs.getString("override_rss_html", ""));
                locationInput.setHint("http://localhost/template.html");
                new DialogHelper.Builder(activity).setTitle(R.string.pref_rss_html_location).setView(layout2)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // An empty field removes the override, so the summary falls back
                                // to the server config template URL or the localhost placeholder.
                                String inputLocation = locationInput.getText().toString().trim().replace(" ", "");
                                if (inputLocation.isEmpty()) {
                                    prefs.edit().remove("override_rss_html").apply();
                                } else {
                                    locationInput.setText(inputLocation);
                                    prefs.edit().putString("override_rss_html", inputLocation).apply();
                                }

                                updatePreference("override_rss_html");
                            }
                        })
                        .setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The field shows the server config URL while the key is removed,
                                // matching the fallback that updateSummary reads.
                                String defaultValue = ServerConfig.getConfig().FeedTemplateHTMLURLString;
                                locationInput.setText(defaultValue);
                                prefs.edit().remove("override_rss_html").apply();
                                updatePreference("override_rss_html");
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null).show();
                break;
            }
            // Internal tools
            case "pref_key_crash":
                // Throws a RuntimeException straight from the tap handler; nothing in this method
                // catches it.
                throw new RuntimeException("Test crash");
            case "pref_key_update_prompt":
                FlipboardManager.showUpdatePrompt(host);
                break;
            case "pref_key_rate_me":
                RateUtil.resetRateMe();
                host.getToaster().show(0, getResources().getString(R.string.show_rate_me_message));
                break;
            case "pref_key_force_section_template":
                showTemplateDialog();
                break;
            case "pref_key_wipe_40_onboarding_state":
                // Removes the stored onboarding state key from the app-wide preferences, not from
                // this fragment's prefs.
                FlipboardManager.instance.getPrefs().edit().remove("flipboard.app.PREF_KEY_ONBOARDING_STATE").apply();
                break;
            case "pref_key_wipe_persistent_hints_usage":
                // Clears the hint usage record, then confirms with a toast.
                HintManager.getInstance().clearUsage();
                host.getToaster().show(R.drawable.progress_check, StringFormatter.format("Persistent Hints usage cleared!"));
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Registered only for "fullscreen" and "pref_key_autoplay_video_in_feeds" in the advanced
        // section. Returning false for any other key would reject the change and keep the stored
        // value.
        String value;
        boolean accepted = false;
        switch (preference.getKey()) {
            case "fullscreen":
                if ((Boolean) newValue) {
                    // Changes the host window's fullscreen flag at once; the framework then stores
                    // the box value because true is returned.
                    host.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                accepted = true;
                break;
            case "pref_key_autoplay_video_in_feeds":
                // Logs the localized label of the new setting as the event type.
                boolean autoplay = (Boolean) newValue;
                value = autoplay ? getResources().getString(R.string.autoplay_video_always) :
                        getResources().getString(R.string.autoplay_video_never);
                UsageEvent.create(UsageEvent.EventAction.toggle_on, UsageEvent.EventCategory.general).
                        set(UsageEvent.CommonEventData.type, value).submit();
                accepted = true;
                break;
        }
        return accepted;
    }

    /**
     * Update summary text on change.
     */
    private void bindPreference(Preference preference) {
        // The listener runs once with the stored string, or "" when none is stored, so the summary
        // is right before any change. The stored value must be a String, since getString throws
        // ClassCastException otherwise.
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, prefs.getString(preference.getKey(), ""));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches are checked in order: request 5 first, then result code 10 for any other
        // request, then requests 2, 4 and 6.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                host.refresh();
            }
        } else if (resultCode == 10) {
            updatePreference("pref_read_later");
        } else if (requestCode == 2) {
            updatePreference("pref_content_cache");
        } else if (requestCode == 4) {
            updatePreference("pref_muted_sources");
        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            // After sign in or sign up, starts LaunchActivity in a new task and clears the
            // existing activities.
            Intent launchIntent = LaunchActivity.createIntent(activity);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
        }
    }

    /**
     * Loads the content guide; when showPicker is set, shows a dialog of editions to choose from.
     */
    final void loadContentGuide(final boolean showPicker) {
        // Only one listener is attached at a time; each call detaches the previous one before
        // creating its own.
        if (contentGuideLoader != null) {
            contentGuideLoader.removeListener(contentGuideListener);
        }
        contentGuideListener = new FileLoader.FileListener() {

            @Override
            public void onLoaded(String fileId, byte[] responseData, boolean isLoadedFromCache) {
                // A missing guide or edition list ends with an error message and closes any
                // loading dialog; nothing is stored.
                final ConfigContentGuide guide = JsonParser.parse(responseData, ConfigContentGuide.class);
                if ((guide == null) || (guide.editions == null)) {
                    Log2.main.error("Failed to load valid content guide, it or its sections is null");
                    FlipboardManager.showError(getString(R.string.generic_social_error_message_generic));
                    dismissProgressDialog();
                    return;
                }
                if (showPicker) {
                    // Detaches itself once the guide is parsed, so this load builds the picker
                    // once.
                    contentGuideLoader.removeListener(contentGuideListener);

                    // The picker is built and shown on the main thread.
                    FlipboardManager.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            List<ConfigEdition> editions = guide.editions;
                            ConfigEdition systemLanguage = new ConfigEdition();
                            systemLanguage.displayName = getString(R.string.settings_content_guide_system_default);
                            systemLanguage.language = "language_system";
                            systemLanguage.locale = "locale_system";
                            // Inserts a system default entry at index 0, shifting the real
                            // editions by one. This changes the parsed list that
                            // the picker's listener indexes into.
                            editions.add(0, systemLanguage);
                            CharSequence[] names = new CharSequence[editions.size()];
                            int i = 0;
                            int current = 0;
                            // current ends as the index of the last edition flagged current, or 0,
                            // the system entry, when none is. Example: A, B (current), C become
                            // System, A, B, C, and current is 2.
                            for (ConfigEdition edition : editions) {
                                names[i] = edition.displayName != null ? edition.displayName : "";
                                if (edition.currentEdition) {
                                    current = i;
                                }
                                i++;
                            }
                            final ConfigEdition previousEdition = editions.get(current);

                            new DialogHelper.Builder(activity)
                                    .setTitle(R.string.settings_content_guide_title)
                                    .setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            ConfigEdition selectedEdition = editions.get(which);
                                            // Moves the current flag from the old edition to the
                                            // picked one in the in-memory list.
                                            previousEdition.currentEdition = false;
                                            selectedEdition.currentEdition = true;
                                            ProgressDialog progressDialog = new ProgressDialog();
                                            progressDialog.setMessage(R.string.loading);
                                            progressDialog.show(host.getSupportFragmentManager(), "progress");
                                            // Runs the pending show transaction now, so the later
                                            // lookup by the tag "progress" can find the dialog.
                                            host.getSupportFragmentManager().executePendingTransactions();
                                            String language = selectedEdition.language;
                                            String locale = selectedEdition.locale;
                                            SharedPreferences.Editor editor = FlipboardManager.instance.getPrefs().edit();
                                            // the system default edition clears any stored choice
                                            if ("language_system".equals(language) && "locale_system".equals(locale)) {
                                                // The system entry clears both keys; any other
                                                // edition stores its language and locale together.
                                                editor.remove("content_guide_language").remove("content_guide_locale");
                                            } else {
                                                editor.putString("content_guide_language", language).putString("content_guide_locale", locale);
                                            }
                                            editor.apply();
                                            // The stored choice comes first, then the change
                                            // notice, then a reload without picker that ends the
                                            // flow.
                                            FlipboardManager.onEditionChanged();
                                            loadContentGuide(false);
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    // Without a picker: store the editions, close the progress dialog opened by
                    // the picker's listener, and refresh the summary.
                    FlipboardManager.setEditions(guide.editions);
                    FlipboardManager.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog progressDialog = (ProgressDialog) host.getSupportFragmentManager().findFragmentByTag("progress");
                            if (progressDialog != null) {
                                progressDialog.dismissAllowingStateLoss();
                            }
                            updatePreference("pref_international_content_guides");
                            // With openedFromDialog set, the host finishes with RESULT_OK once the
                            // summary is refreshed.
                            if (openedFromDialog) {
                                host.setResult(Activity.RESULT_OK);
                                host.finish();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                FlipboardActivity.log.warning("fail loading sections.json: %s", errorMessage);
                FlipboardManager.showError(getString(R.string.generic_social_error_message_generic));
                dismissProgressDialog();
            }

            @Override
            public void onMaintenance(String errorMessage) {
                FlipboardActivity.log.warning("fail loading sections.json, maintenance: %s", errorMessage);
                dismissProgressDialog();
                // The maintenance callback runs at most once: it is cleared in finally even if it
                // throws. Without one, an empty task is posted to the main thread.
                if (FlipboardManager.maintenanceCallback != null) {
                    try {
                        Callback<Object> callback = FlipboardManager.maintenanceCallback;
                        if (callback != null) {
                            callback.call(null);
                        }
                    } finally {
                        FlipboardManager.maintenanceCallback = null;
                    }
                } else {
                    FlipboardManager.postOnMainThread(EmptyTask.INSTANCE);
                }
            }
        };
        // Starts the load and keeps the loader, so the next call or onDestroy can detach this
        // listener.
        contentGuideLoader = FlipboardManager.loadFile("contentGuide.json", contentGuideListener);
    }

    /**
     * Closes the "Loading" dialog of an edition change, if one is showing.
     */
    final void dismissProgressDialog() {
        // dismissAllowingStateLoss avoids an exception when this runs after the host has saved its
        // state. Nothing happens when no dialog with the tag "progress" is showing.
        ProgressDialog progressDialog = (ProgressDialog) host.getSupportFragmentManager().findFragmentByTag("progress");
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Lists the localized custom label first, then built-in and saved custom hosts, sorted. Item
     * 0 opens a text dialog for a new host. Done saves the checked host. Reset restores
     * the production host and forgets the custom ones.
     */
    final void showServerDialog() {
        // The saved custom hosts merged with the built-in ones; this merged set is what Done
        // writes back.
        final HashSet<String> options = (HashSet<String>) prefs.getStringSet("server_base_urls", new HashSet<String>());
        options.addAll(serverUrls);
        final String oldValue = prefs.getString("server_baseurl", "https://fbprod.flipboard.com");
        // One spare slot for the custom label, at index 0. Example: 5 built-in hosts plus 1 custom
        // host give 7 entries.
        final String[] optionsCopy = options.toArray(new String[options.size() + 1]);
        // toArray fills slots 0 to size-1 and sets the spare slot to null; the first host moves
        // into the spare so slot 0 can hold the label, and the hosts after it are then sorted.
        optionsCopy[optionsCopy.length - 1] = optionsCopy[0];
        optionsCopy[0] = getString(R.string.custom);
        Arrays.sort(optionsCopy, 1, optionsCopy.length);
        // Index of the stored host in the list, or -1 when it is not listed, which opens the
        // dialog with nothing checked.
        int current = Arrays.asList(optionsCopy).indexOf(oldValue);
        new DialogHelper.Builder(activity).setTitle(R.string.pref_server_host).setSingleChoiceItems(optionsCopy, current, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only item 0 acts on the tap; other items just move the check that Done reads.
                if (which == 0) {
                    dialog.dismiss();
                    View layout = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                    final FLEditText input = layout.findViewById(R.id.edit_text);
                    input.setHint(R.string.enter_url);
                    input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                    input.setText("https://.flipboard.com");
                    input.setSelection(8);
                    new DialogHelper.Builder(activity).setTitle(R.string.settings_server_baseurl_title).setView(layout)
                            .setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Adds the trimmed, space-free text to the saved custom set
                                    // and stores the set's size next to it.
                                    HashSet<String> customServerUrls = (HashSet) prefs.getStringSet("server_base_urls", new HashSet());
                                    customServerUrls.add(input.getText().toString().trim().replace(" ", ""));
                                    prefs.edit().remove("server_base_urls").putStringSet("server_base_urls", customServerUrls).putInt("server_base_urls_size", customServerUrls.size()).apply();
                                }
                            })
                            .setNegativeButton(R.string.cancel_button, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public final void onDismiss(DialogInterface dialog) {
                                    // Runs after Add or Cancel and reopens the host list, so a
                                    // newly added host appears in it.
                                    showServerDialog();
                                }
                            }).show();
                }
            }
        }).setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int checkedIndex = ((DialogHelper) dialog).getCheckedItem();
                String newServerUrl = optionsCopy[checkedIndex];
                // Nothing is written when the checked host is unchanged. Otherwise the host, the
                // merged set and its size are stored, the summary is updated and a restart is
                // offered.
                if (!newServerUrl.equals(oldValue)) {
                    prefs.edit().putString("server_baseurl", newServerUrl).putStringSet("server_base_urls", options).putInt("server_base_urls_size", options.size()).apply();
                    summaryListener.onPreferenceChange(findPreference("server_baseurl"), newServerUrl);
                    showRestartDialog();
                }
            }
        }).setNegativeButton(R.string.cancel_button, null).setNeutralButton(R.string.reset_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String defaultServerUrl = "https://fbprod.flipboard.com";
                // Reset forgets every custom host, returns to the production host and offers a
                // restart.
                prefs.edit().putString("server_baseurl", defaultServerUrl).putStringSet("server_base_urls", new HashSet<String>()).putInt("server_base_urls_size", 0).apply();
                summaryListener.onPreferenceChange(findPreference("server_baseurl"), defaultServerUrl);
                showRestartDialog();
            }
        }).create().showDialog();
    }

    final void saveAppVersion(String version) {
        // Shared by Done and Default of the version dialog: store the value, update the summary,
        // offer a restart.
        prefs.edit().putString("app_version_value", version).apply();
        summaryListener.onPreferenceChange(findPreference("app_version_value"), version);
        showRestartDialog();
    }

    final void showAdServerDialog() {
        // Same flow as showServerDialog, for the ad host, with its own preference keys and the
        // default from defaultAdServer.
        final HashSet<String> options = (HashSet<String>) prefs.getStringSet("ad_server_base_urls", new HashSet<String>());
        options.addAll(adServerUrls);
        final String oldValue = prefs.getString("adserver_baseurl", "https://ad.flipboard.com");
        final String[] optionsCopy = options.toArray(new String[options.size() + 1]);
        optionsCopy[optionsCopy.length - 1] = optionsCopy[0];
        optionsCopy[0] = getString(R.string.custom);
        Arrays.sort(optionsCopy, 1, optionsCopy.length);
        int current = Arrays.asList(optionsCopy).indexOf(oldValue);
        new DialogHelper.Builder(activity).setTitle(R.string.pref_ad_server).setSingleChoiceItems(optionsCopy, current, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    dialog.dismiss();
                    View layout = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                    final FLEditText input = layout.findViewById(R.id.edit_text);
                    input.setHint(R.string.enter_url);
                    input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                    input.setText("http://.flipboard.com");
                    input.setSelection(7);
                    new DialogHelper.Builder(activity).setTitle(R.string.settings_server_baseurl_title).setView(layout)
                            .setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    HashSet<String> customAdServerUrls = (HashSet) prefs.getStringSet("ad_server_base_urls", new HashSet());
                                    customAdServerUrls.add(input.getText().toString().trim().replace(" ", ""));
                                    prefs.edit().remove("ad_server_base_urls").putStringSet("ad_server_base_urls", customAdServerUrls).putInt("ad_server_base_urls_size", customAdServerUrls.size()).apply();
                                }
                            })
                            .setNegativeButton(R.string.cancel_button, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public final void onDismiss(DialogInterface dialog) {
                                    showAdServerDialog();
                                }
                            }).show();
                }
            }
        }).setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int checkedIndex = ((DialogHelper) dialog).getCheckedItem();
                String newServerUrl = optionsCopy[checkedIndex];
                if (!newServerUrl.equals(oldValue)) {
                    prefs.edit().putString("adserver_baseurl", newServerUrl).putStringSet("ad_server_base_urls", options).putInt("ad_server_base_urls_size", options.size()).apply();
                    summaryListener.onPreferenceChange(findPreference("adserver_baseurl"), newServerUrl);
                    showRestartDialog();
                }
            }
        }).setNegativeButton(R.string.cancel_button, null).setNeutralButton(R.string.reset_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reset uses defaultAdServer, the same host the tools section seeds when nothing
                // is stored.
                String defaultServerUrl = defaultAdServer();
                prefs.edit().putString("adserver_baseurl", defaultServerUrl).putStringSet("ad_server_base_urls", new HashSet<String>()).putInt("ad_server_base_urls_size", 0).apply();
                summaryListener.onPreferenceChange(findPreference("adserver_baseurl"), defaultServerUrl);
                showRestartDialog();
            }
        }).create().showDialog();

    }

    final void showLocaleDialog() {
        // Null when no override is stored.
        final String baseLocale = prefs.getString("locale_override", null);
        int current = 0;
        // Starts at 1, so the first choice is never matched by text; current stays 0 for no
        // override or for a value not in the list.
        for (int i = 1; i < localeOptions.length; i++) {
            if (localeOptions[i].equals(baseLocale)) {
                current = i;
            }
        }
        String[] optionsCopyTemp = localeOptions;
        // check to see if we have a 'custom' locale not in list
        if (current == 0 && baseLocale != null && !baseLocale.equals(localeOptions[0])) {
            // Example: a stored "sv_SE" gives a list starting "sv_SE", "System Provided", "en_US",
            // and current 0 checks the stored value.
            optionsCopyTemp = new String[localeOptions.length + 1];
            optionsCopyTemp[0] = baseLocale;
            System.arraycopy(localeOptions, 0, optionsCopyTemp, 1, localeOptions.length);
        }
        // the anonymous listener below needs an effectively final copy.
        final String[] optionsCopy = optionsCopyTemp;
        new DialogHelper.Builder(activity).setTitle(R.string.pref_locale_override).setSingleChoiceItems(optionsCopy, current, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String newLocale = optionsCopy[which];
                // Matched by text, so this works whether or not a stored custom value shifted the
                // list.
                if ("Custom...".equals(newLocale)) {
                    dialog.dismiss();
                    View layout = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                    final FLEditText input = layout.findViewById(R.id.edit_text);
                    input.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    input.setHint("en_US");
                    input.setText(baseLocale);

                    new DialogHelper.Builder(activity).setTitle("Enter a locale:").setView(layout).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String inputLocale = input.getText().toString().trim().replace(" ", "");
                            // An empty entry clears the override, and the summary then reads
                            // "System Provided".
                            if (inputLocale.isEmpty()) {
                                prefs.edit().remove("locale_override").apply();
                            } else {
                                prefs.edit().putString("locale_override", inputLocale).apply();
                            }
                            input.setText(inputLocale);
                            updatePreference("locale_override");
                            showRestartDialog();
                        }
                    }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reopens the locale list.
                            showLocaleDialog();
                        }
                    }).show();
                } else {
                    // "System Provided" removes the key; any other listed or custom value is
                    // stored as it is. Each pick takes effect at once and offers a restart.
                    if ("System Provided".equals(newLocale)) {
                        prefs.edit().remove("locale_override").apply();
                    } else {
                        prefs.edit().putString("locale_override", newLocale).apply();
                    }
                    updatePreference("locale_override");
                    showRestartDialog();
                }
            }
        }).show();
    }

    private void showTemplateDialog() {
        // Item 0 clears the forced template, and item i maps to template i - 1. Example: tapping
        // item 2 forces the second available template.
        String[] items = new String[AppInfo.getAvailableTemplates().size() + 1];
        items[0] = "Not forced";
        List<SectionPageTemplate> availableTemplates = AppInfo.getAvailableTemplates();
        for (int i = 0, len = availableTemplates.size(); i < len; i++) {
            items[i + 1] = availableTemplates.get(i).getName();
        }
        new DialogHelper.Builder(activity).setTitle(R.string.pref_force_section_template).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    forcedSectionTemplate = null;
                } else {
                    forcedSectionTemplate = AppInfo.getAvailableTemplates().get(which - 1);
                }
                updatePreference("pref_key_force_section_template");
            }
        }).show();
    }

    public static String defaultAdServer() {
        // The same host the tools section stores when nothing is saved and that showAdServerDialog
        // falls back to.
        return "https://ad.flipboard.com";
    }

    final void showRestartDialog() {
        // Later only closes the dialog. OK restarts the app through AppInfo with an intent for
        // LaunchActivity.
        new DialogHelper.Builder(activity).setMessage(R.string.restart_dialog_text).setNegativeButton(R.string.restart_dialog_button_later, null).setPositiveButton(R.string.restart_dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppInfo.restartApp(activity, new Intent(activity, LaunchActivity.class));
            }
        }).show();
    }

}
