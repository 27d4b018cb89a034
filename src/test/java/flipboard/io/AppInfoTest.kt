/*
 * Tests the upkeep rules in `AppInfo` against the shared preferences of
 * `FlipboardManager.instance`, relying on the app start having already run under Robolectric
 * before each test. Each test rewrites preferences to a chosen state, calls one `AppInfo` method
 * and reads the preferences or display metrics back. Private members are reached by reflection on
 * the `AppInfo` object.
 */
package flipboard.io

import flipboard.app.AppInfo
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AppInfo's upkeep rules that the app's start runs. */
@RunWith(RobolectricTestRunner::class)
class AppInfoTest {
    private val prefs = FlipboardManager.instance.prefs

    @Test
    fun startRecordsVersionAndUpgradeResetsPerVersionState() {
        // the start has run checkVersionUpgrade on a fresh install
        assertEquals("4.0.13", prefs.getString("lastLaunchedVersion", null))
        assertEquals("4.0.13.4208", prefs.getString("lastLaunchedMinorVersion", null))

        // A one-item disk cache for sec/1, so the upgrade's dropping of caches can be seen
        // afterwards.
        val section = Section(TocSection().apply { remoteid = "sec/1" }).apply { items = listOf(FeedItem()) }
        SectionCache.saveItemsToDisk(section)
        // Preferences as if the last run was 4.0.12, with a launch count of 7, an alert count of 3
        // and a version override. `commit` writes synchronously before the check runs.
        prefs.edit().putString("lastLaunchedVersion", "4.0.12").putString("app_version_value", "4.0.12")
                .putInt("currentVersionLaunchCount", 7).putInt("update_alert_count", 3)
                .putString("lastLaunchedMinorVersion", "4.0.12.4100").commit()
        AppInfo.checkVersionUpgrade()
        assertEquals("4.0.13", prefs.getString("lastLaunchedVersion", null))
        // On an upgrade, the launch count restarts at 1, the override is removed and the alert
        // count goes to 0.
        assertEquals(1, prefs.getInt("currentVersionLaunchCount", 0))
        assertFalse(prefs.contains("app_version_value"))
        assertEquals(0, prefs.getInt("update_alert_count", -1))
        assertEquals("4.0.13.4208", prefs.getString("lastLaunchedMinorVersion", null))
        assertTrue("caches of the older version dropped", SectionCache.readItemsFromDisk("sec/1").isEmpty())

        // a downgrade keeps the version override; the same build leaves the alert count alone
        prefs.edit().putString("lastLaunchedVersion", "5.0.0").putString("app_version_value", "5.0.0").putInt("update_alert_count", 2).commit()
        AppInfo.checkVersionUpgrade()
        // Last launched 5.0.0 is newer than the running build, so the override stays and the alert
        // count of 2 is untouched.
        assertEquals("5.0.0", prefs.getString("app_version_value", null))
        assertEquals(2, prefs.getInt("update_alert_count", -1))
    }

    @Test
    fun upgradePreferencesRewritesLegacyInts() {
        // the start's call narrowed the keys to those present then; give the rule its keys back
        @Suppress("UNCHECKED_CAST")
        val keys = AppInfo::class.java.getDeclaredField("preservedPrefKeys").apply { isAccessible = true }.get(AppInfo) as MutableSet<String>
        keys.addAll(listOf("application_mode", "flip_orientation", "font_size"))
        prefs.edit().putInt("application_mode", 1).putInt("flip_orientation", 1).putInt("font_size", 120).commit()
        // Each legacy int is moved to its new key as a string: `application_mode` 1 becomes
        // `pref_app_mode` "1", and `font_size` 120 becomes `pref_font_size` "120".
        AppInfo.upgradePreferences(prefs)
        assertEquals("1", prefs.getString("pref_app_mode", null))
        assertEquals("1", prefs.getString("pref_key_flip_orientation", null))
        assertEquals("120", prefs.getString("pref_font_size", null))
        // The legacy keys are removed after they are copied.
        assertFalse(prefs.contains("application_mode") || prefs.contains("flip_orientation") || prefs.contains("font_size"))
    }

    /**
     * Invokes the private method with the `AppInfo` object as receiver.
     */
    private fun isTabletDevice(): Boolean =
            AppInfo::class.java.getDeclaredMethod("isTabletDevice").apply { isAccessible = true }.invoke(AppInfo) as Boolean

    @Test
    fun tabletAndPortraitFromPrefs() {
        prefs.edit().putString("pref_app_mode", "1").commit()
        assertTrue(isTabletDevice())
        prefs.edit().putString("pref_app_mode", "0").commit()
        assertFalse(isTabletDevice())
        prefs.edit().putString("pref_app_mode", "1").putInt("application_mode", 0).commit() // the legacy int wins
        assertFalse(isTabletDevice())

        prefs.edit().putString("pref_key_flip_orientation", "1").commit()
        // Orientation "1" gives landscape.
        assertFalse(AppInfo.isPortrait())
        prefs.edit().putString("pref_key_flip_orientation", "2").commit() // auto: a phone held upright
        assertTrue(AppInfo.isPortrait())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun automaticModeIsTabletOnALargeScreen() {
        prefs.edit().putString("pref_app_mode", "2").commit()
        // Mode "2" follows the screen, and the sw600dp qualifier makes it a large screen.
        assertTrue(isTabletDevice())
    }

    @Test
    fun fontScaleAndDisplayInfo() {
        assertEquals("Flip down to refresh", AppInfo.createPullRefreshConfig().flipDownText)
        assertTrue(AppInfo.deviceInfo.startsWith("cpus=") && AppInfo.displayInfo.startsWith("size="))
        // The version string joins the version name, the build number and "store".
        assertEquals("4.0.13/4208,store", AppInfo.getAppVersion())
        val metrics = AppInfo.getResources().displayMetrics
        val before = metrics.scaledDensity
        AppInfo.applyFontScale()
        // With no `pref_font_size` set, the scaled density is left as it was.
        assertEquals(before, metrics.scaledDensity)
        prefs.edit().putString("pref_font_size", "115").commit()
        AppInfo.applyFontScale()
        // The scale is 1.15 × density rounded to the nearest eighth. With a density of 1.0, 1.15 ×
        // 8 = 9.2 rounds to 9, giving 9/8 = 1.125.
        assertEquals(Math.round(1.15f * metrics.density * 8) / 8f, metrics.scaledDensity)
    }
}
