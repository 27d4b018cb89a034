/*
 * Robolectric tests that open each settings section the way ActivityRouter.showSettingsSection
 * does, by taking the intent the router starts and building a SettingsActivity from it. Each test
 * then drives the section's SettingsFragment: it clicks preferences by key, answers the latest
 * AlertDialog through its shadow, and checks stored prefs, started activities or the ApiServer. A
 * TestServer runs for the length of each test, so sign-in, sign-out and API-host changes reach it.
 * Work posted to the main looper runs only when idle() drains it, and waitFor polls for results
 * that arrive from other threads.
 */
package flipboard.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.view.WindowManager
import android.widget.ListView
import flipboard.TestServer
import flipboard.activities.AccountLoginActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SettingsActivity
import flipboard.activities.SettingsFragment
import flipboard.activities.TestActivity
import flipboard.analytics.Analytics
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.io.RequestLogStore
import flipboard.model.RequestLogEntry
import flipboard.server.ApiServer
import flipboard.server.SettingsEndpoints
import flipboard.service.Account
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.ServerConfig
import flipboard.service.User
import flipboard.util.ActivityRouter
import flipboard.util.Log2
import flipboard.util.LogPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Each settings section through SettingsActivity as ActivityRouter opens it, then its rules. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Started in setUp and stopped in tearDown for each test; signIn creates its account and
     * session here, and tests compare against its baseUrl().
     */
    private lateinit var server: ApiServer
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()
    /**
     * Re-reads FlipboardManager.instance on each use, so it follows the new manager that the
     * restart test installs partway through.
     */
    private val prefs get() = FlipboardManager.instance.prefs

    @Before
    fun setUp() {
        server = TestServer.start()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The tests use 0 for general, 1 for notifications, 2 for advanced, 4 for tools, 5 for labs, 6
     * for logs and 7 for experiments.
     */
    private fun open(section: Int): ActivityController<SettingsActivity> {
        ActivityRouter.showSettingsSection(app, section, null)
        // Under Robolectric the router's start is only recorded, and this pops that intent. The
        // activity built from it therefore gets exactly the extras the router set, and setup()
        // takes it through to resumed.
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
    }

    /**
     * The section's fragment is expected in the platform fragment manager at android.R.id.content;
     * the cast throws if nothing else is there.
     */
    private fun fragment(activity: Activity) = activity.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment

    private fun click(activity: Activity, key: String) {
        val fragment = fragment(activity)
        // findPreference gives null for a key the section lacks, so a wrong key fails here rather
        // than at an assertion.
        fragment.findPreference(key).performClick(fragment.preferenceScreen)
        // Runs whatever the click posted to the main looper, so dialogs and stored values can be
        // checked right after.
        idle()
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Tries up to 250 rounds with 20 ms sleeps, about five seconds in all. Each round drains the
     * main looper before checking, so callbacks posted from background work are delivered first.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Always the newest dialog, which is why chained dialogs are read again after each step.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Creates the account and session on the test server and installs a matching User straight
     * into FlipboardManager, with no login screen. The token is returned so a caller can check
     * that the server dropped it.
     */
    private fun signIn(): String {
        val record = server.accounts.create("ann@example.com", "secret", "Ann")
        val token = server.accounts.openSession(record)
        FlipboardManager.instance.setUser(User().apply {
            uid = record.uid
            session = token
            accounts["flipboard"] = Account().apply { name = "Ann"; profile.screenname = "ann" }
        })
        return token
    }

    @Test
    fun generalSignedOutOffersSignInAndRestartsAfterIt() {
        val activity = open(0).get()
        val fragment = fragment(activity)
        assertNotNull(fragment.findPreference("pref_sign_in"))
        assertNotNull(fragment.findPreference("pref_sign_up"))
        assertNull(fragment.findPreference("pref_sign_out"))
        assertNull(fragment.findPreference("pref_edit_profile"))
        assertNull(fragment.findPreference("pref_cat_internal"))

        click(activity, "pref_sign_in")
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)
        // The login screen is started for result with request code 6, and the OK result below
        // makes the activity relaunch LaunchActivity with its task cleared.
        assertEquals(6, login.requestCode)
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null)
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun generalSignedInSignsOutOnTheServer() {
        val token = signIn()
        val activity = open(0).get()
        val fragment = fragment(activity)
        assertNotNull(fragment.findPreference("pref_edit_profile"))
        assertNotNull(fragment.findPreference("pref_accounts"))
        assertNull(fragment.findPreference("pref_sign_in"))

        click(activity, "pref_sign_out")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
// The local user turns anonymous as soon as the dialog's work runs, while the server drops the
// session asynchronously, hence the wait below.
assertTrue(FlipboardManager.instance.currentUser.isAnonymous())
        waitFor { server.accounts.userForSession(token) == null }
    }

    @Test
    fun editionPickerListsTheGuideAndStoresTheChoice() {
        val activity = open(0).get()
        click(activity, "pref_international_content_guides")
        // The picker appears only after its guide list is available, so the test waits for it to
        // show.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val items = shadowOf(dialog()).items.map { it.toString() }
        assertEquals(listOf("System default", "English (US)", "English (UK)", "Deutsch", "Français", "日本語"), items)
        // Index 3 is "Deutsch", which stores the locale de_DE and the language de, and the row's
        // summary then becomes the entry's label.
        shadowOf(dialog()).clickOnItem(3)
        assertEquals("de_DE", prefs.getString("content_guide_locale", null))
        assertEquals("de", prefs.getString("content_guide_language", null))
        val row = fragment(activity).findPreference("pref_international_content_guides")
        waitFor { row.summary == "Deutsch" }
        // Checks that the progress fragment shown while loading has been removed.
        assertNull(activity.supportFragmentManager.findFragmentByTag("progress"))
    }

    @Test
    fun mobileDataDisabledTurnsTheNetworkOff() {
        val activity = open(0).get()
        click(activity, "pref_reduce_data")
        // The fourth choice turns the network off and sets the disabled summary, and the first
        // choice turns it back on.
        shadowOf(dialog()).clickOnItem(3)
        assertFalse(NetworkManager.isNetworkEnabled)
        assertEquals(activity.getString(R.string.settings_mobile_data_disabled), fragment(activity).findPreference("pref_reduce_data").summary)
        shadowOf(dialog()).clickOnItem(0)
        assertTrue(NetworkManager.isNetworkEnabled)
    }

    @Test
    fun fontSizeChangeAppliesTheNewSize() {
        val activity = open(0).get()
        val fontSize = fragment(activity).findPreference("pref_font_size")
        // Calls the change listener directly and skips the dialog. "130" is read as a 1.3 scale,
        // and scaledDensity is rounded to the nearest eighth. With density 1.0, 1.3 × 8 = 10.4
        // rounds to 10, giving 1.25.
        fontSize.onPreferenceChangeListener.onPreferenceChange(fontSize, "130")
        val metrics = app.resources.displayMetrics
        assertEquals(Math.round(1.3f * metrics.density * 8) / 8f, metrics.scaledDensity, 0.001f)
    }

    @Test
    fun notificationsSendThePushMapOnceWhenClosing() {
        // Each configured key becomes a CheckBoxPreference with that key; "breaking_news" is
        // titled "Breaking news".
        ServerConfig.getConfig().PushNotificationSettings = listOf("breaking_news", "social")
        signIn()
        val controller = open(1)
        val activity = controller.get()
        val box = fragment(activity).findPreference("breaking_news") as CheckBoxPreference
        assertEquals("Breaking news", box.title)
        assertFalse(box.isChecked)
        click(activity, "breaking_news")
        // "social" is clicked twice, so it ends unchecked while "breaking_news" ends checked.
        click(activity, "social")
        click(activity, "social")
        assertTrue(box.isChecked)
        Thread.sleep(200)
        // Nothing reaches the server while the screen stays open.
        assertTrue(SettingsEndpoints.pushSettings.isEmpty())
        // Tearing the activity down sends the map, which includes the unchanged false for
        // "social".
        controller.pause().stop().destroy()
        val uid = FlipboardManager.instance.currentUser.uid
        waitFor { SettingsEndpoints.pushSettings[uid] != null }
        assertEquals(mapOf("breaking_news" to true, "social" to false), SettingsEndpoints.pushSettings[uid])
    }

    @Test
    fun notificationsShowWhatTheServerHoldsAfterARestart() {
        ServerConfig.getConfig().PushNotificationSettings = listOf("breaking_news", "social")
        signIn()
        SettingsEndpoints.pushSettings[FlipboardManager.instance.currentUser.uid] = mutableMapOf("breaking_news" to true, "social" to false)
        // A new manager has none of the earlier local state, so the boxes can only be filled from
        // the server's copy.
        FlipboardManager.instance = FlipboardManager(app) // as the app starts again
        val activity = open(1).get()
        val box = fragment(activity).findPreference("breaking_news") as CheckBoxPreference
        waitFor { box.isChecked }
        assertFalse((fragment(activity).findPreference("social") as CheckBoxPreference).isChecked)
    }

    @Test
    fun advancedFullscreenAppliesAtOnce() {
        val activity = open(2).get()
        click(activity, "fullscreen")
        // The window flag is set at once, with no restart.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }

    @Test
    fun contentCacheResultRefreshesTheGeneralSection() {
        val activity = open(0).get()
        click(activity, "pref_content_cache")
        // The click opens the cache screen through a fragment transaction, which must be committed
        // before the title is read.
        activity.fragmentManager.executePendingTransactions()
        assertEquals("Content cache", activity.title)
        prefs.edit().putString("cache_size", "256MB").commit()
        click(activity, "pref_content_cache_clear")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
// Confirming the clear leads to a second dialog that offers a restart, and the negative button
// declines it.
assertTrue(dialog().isShowing) // the restart offer
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
activity.fragmentManager.popBackStackImmediate()
        idle()
        // Popping back rebuilds the general row's summary from the cache_size value written
        // earlier.
        assertEquals("External storage, 256MB", fragment(activity).findPreference("pref_content_cache").summary)
    }

    @Test
    fun toolsCustomApiHostIsAddedChosenAndUsed() {
        prefs.edit().putString("server_baseurl", "https://fbprod.flipboard.com")
            .putStringSet("server_base_urls", setOf("10.0.2.2:8080")).commit()
        val activity = open(4).get()
        click(activity, "server_baseurl")
        // The first picker entry is the "custom" item, and choosing it opens a text dialog for a
        // new host.
        assertEquals(activity.getString(R.string.custom), shadowOf(dialog()).items[0].toString())
        shadowOf(dialog()).clickOnItem(0)
        val add = dialog()
        add.findViewById<android.widget.EditText>(R.id.edit_text)!!.setText(server.baseUrl())
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val picker = dialog()
        val index = shadowOf(picker).items.indexOfFirst { it.toString() == server.baseUrl() }
        // The added host is listed after the custom entry, so its index is above 0.
        assertTrue(index > 0)
        shadowOf(picker).clickOnItem(index)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
assertEquals(server.baseUrl(), prefs.getString(FlapClient.PREF_BASE_URL, null))
        assertEquals(server.baseUrl(), fragment(activity).findPreference("server_baseurl").summary)
        // The logout goes through FlapClient.client, so success proves the chosen host is the one
        // now in use.
        assertEquals(true, FlapClient.client.logout(null).toBlocking().first()["success"])
    }

    @Test
    fun toolsAppModeChoicesAreWhatAppInfoReads() {
        val mode = fragment(open(4).get()).findPreference("pref_app_mode") as android.preference.ListPreference
        // Reads AppInfo's private isTabletDevice through reflection.
        val isTabletDevice = flipboard.app.AppInfo::class.java.getDeclaredMethod("isTabletDevice").apply { isAccessible = true }
        assertEquals(false, isTabletDevice.invoke(flipboard.app.AppInfo)) // the default that opening Tools stores
        // Sets each of the three entry values in turn; only the second one makes the device count
        // as a tablet.
        assertEquals(listOf(false, true, false), mode.entryValues.map { mode.value = it.toString(); isTabletDevice.invoke(flipboard.app.AppInfo) })
    }

    @Test
    fun toolsVersionOverrideRoundTrip() {
        val activity = open(4).get()
        fun enter(version: String) {
            click(activity, "app_version_value")
            val edit = dialog()
            edit.findViewById<android.widget.EditText>(R.id.edit_text)!!.setText(version)
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        enter("4.2")
        // An entered version is stored with "-override" appended, and entering
        // SettingsFragment.appVersion stores it unchanged.
        assertEquals("4.2-override", prefs.getString("app_version_value", null))
        enter("4.3")
        assertEquals("4.3-override", prefs.getString("app_version_value", null))
        enter(SettingsFragment.appVersion)
        assertEquals(SettingsFragment.appVersion, prefs.getString("app_version_value", null))
    }

    @Test
    fun toolsRequestLogListsTheRequests() {
        RequestLogStore.add(RequestLogEntry().apply { url = server.baseUrl() + "/v1/flipboard/logout"; httpMethod = "POST"; statusCode = 200 })
        val activity = open(4).get()
        click(activity, "pref_key_requests_log")
        val log = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The ListView is the first child of the first child of the content view, and each row
        // reads as method, status and URL.
        val list = (log.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as ListView
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertTrue(rows.contains("POST 200 " + server.baseUrl() + "/v1/flipboard/logout"))
    }

    @Test
    fun labsOpensTheTestScreen() {
        val activity = open(5).get()
        click(activity, "pref_key_test_activity_lab")
        assertEquals(TestActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logsToggleALoggerAndStoreIt() {
        val logger = Log2.getLogger("settings_test")
        val activity = open(6).get()
        // The logs section has a preference keyed by each logger's name. The first click enables
        // the logger and stores true under its prefKey, and the second disables it and removes the
        // key.
        click(activity, "settings_test")
        assertTrue(logger.isEnabled)
        assertTrue(LogPrefs.logPrefs.getBoolean(logger.prefKey, false))
        click(activity, "settings_test")
        assertFalse(logger.isEnabled)
        assertFalse(LogPrefs.logPrefs.contains(logger.prefKey))
    }

    @Test
    fun logsStartWithTheStoredChoice() {
        // Keys are "log_" plus the logger name. A logger created afterwards is on when its key is
        // true and off when the key is absent.
        LogPrefs.logPrefs.edit().putBoolean("log_stored_on", true).remove("log_stored_off").commit()
        assertTrue(Log2.getLogger("stored_on").isEnabled)
        assertFalse(Log2.getLogger("stored_off").isEnabled)
    }

    @Test
    fun experimentsFollowDiscoveryInsert() {
        val activity = open(7).get()
        val insert = fragment(activity).findPreference("pref_key_follow_discovery_insert")
        // "2" is kept as given, while "0" becomes "default".
        insert.onPreferenceChangeListener.onPreferenceChange(insert, "2")
        assertEquals("2", Analytics.followDiscoveryInsert)
        insert.onPreferenceChangeListener.onPreferenceChange(insert, "0")
        assertEquals("default", Analytics.followDiscoveryInsert)
    }
}
