/*
 * Holds process-wide app information and helpers: version strings, device and display facts, page
 * layout templates, preference migrations and a few Rx callbacks. Tablet mode, screen size,
 * templates, the app version string and the report-bug flag sit behind lazy properties, so each is
 * computed on its first read and then kept for the life of the process. Resources come from
 * FlipboardApplication.instance and preferences from FlipboardManager.instance, so both must exist
 * before most members are called. First access to the object marks the app ready and starts a
 * background subscription on the computation scheduler.
 */
package flipboard.app

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Toast
import com.flipboard.json.JsonConverter
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsFragment
import flipboard.app.flipping.FlipEvents
import flipboard.app.flipping.PullRefresh
import flipboard.json.JsonParser
import flipboard.gui.section.SectionLayouts
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.toolbox.BuildDates
import flipboard.toolbox.MapUtil
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.StringFormatter
import flipboard.util.BrowserHelper
import flipboard.util.ContentCacheUtil
import flipboard.util.RateUtil
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import java.io.BufferedReader
import java.io.FileReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object AppInfo {

    const val SCHEMA_VERSION = 1

    internal val WAS_EVER_EXTERNAL_BETA_KEY = "was_ever_external_beta"
    val INSTALLED_VERSION_KEY = "installed_version"

    private val TRACING_ENABLED = false
    var debugTracing = false
    private val INSTALL_GRACE_START = 1354320000000L // Dec, 1 2012

    internal var appReady = false

    internal var launchWidth = 0

    internal var launchHeight = 0

    internal var lastResumeTime = 0L

    private var installTime = 0L

    /**
     * Built once, e.g. "4.0.13/4208," followed by whatever suffix the manager returns at first
     * read; later suffix changes are not seen.
     */
    private val appVersionLazy = lazy {
        "${getVersionName()}/${getBuildNumber()},${FlipboardManager.instance.getVersionSuffix()}"
    }
    /**
     * Computed once per process, so a matching package installed later is not noticed until
     * restart.
     */
    private val reportBugLazy = lazy { hasInternalBuild() }
    /**
     * Because this is cached, a change to the app-mode preference only takes effect in a new
     * process.
     */
    private val tabletLazy = lazy { isTabletDevice() }
    private val screenInchesLazy = lazy {
        val displayMetrics = getResources().displayMetrics
        getScreenDiagonalInches(displayMetrics)
    }
    /**
     * Converts the screen to density-independent units (inches times 160) and makes width the
     * shorter side. Example: 1920x1080 px at 480 dpi gives 640 by 360, swapped to 360 by 640, so
     * templates are always chosen for portrait proportions.
     */
    private val templatesLazy = lazy {
        val displayMetrics = getResources().displayMetrics
        var deviceWidth = (displayMetrics.widthPixels / displayMetrics.xdpi * DisplayMetrics.DENSITY_DEFAULT).toInt()
        var deviceHeight = (displayMetrics.heightPixels / displayMetrics.ydpi * DisplayMetrics.DENSITY_DEFAULT).toInt()

        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            val temp = deviceWidth
            deviceWidth = deviceHeight
            deviceHeight = temp
        }
        SectionLayouts.getTemplates(deviceWidth, deviceHeight)
    }

    init {
        if (TRACING_ENABLED) {
            Debug.startMethodTracing("20sec")
        }

        // Set while the object is initialized, so isAppReady() is true from the first access to
        // AppInfo onward.
        appReady = true

        // Subscribe to an empty observable on the computation scheduler in the background
        object : AsyncTask<Any?, Any?, Any?>() {
            /**
             * The returned subscription is only the task's result and is not used by anything
             * here.
             */
            override fun doInBackground(vararg params: Any?): Any? {
                return ObservableUtil.subscribeOnComputation(Observable.empty<Any>()).subscribe()
            }
        }.execute()
    }

    /**
     * Ends the trace begun in init when TRACING_ENABLED is set, then shows a toast through the
     * application context.
     */
    object TraceStopper: Runnable {
        override fun run() {
            Debug.stopMethodTracing()
            Toast.makeText(AppInfo.getInstance(), "Trace done!", Toast.LENGTH_LONG).show()
        }
    }

    @JvmStatic
    fun getInstance(): FlipboardApplication {
        return FlipboardApplication.instance
    }

    @JvmStatic
    fun getResources(): Resources {
        return getInstance().resources
    }

    fun getAssets(): AssetManager {
        return getInstance().assets
    }

    @JvmStatic
    fun getVersionName(): String {
        return "4.0.13"
    }

    @JvmStatic
    fun getVersionNameShort(): String {
        return "4.0.13"
    }

    @JvmStatic
    fun getBuildNumber(): Int {
        return 4208
    }

    /**
     * E.g. "7.0/24": release name, then API level.
     */
    fun getOsVersion(): String {
        return "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}"
    }

    fun getDeviceModel(): String {
        return "${Build.MANUFACTURER},${Build.MODEL}"
    }

    fun getAppVersion(): String {
        return appVersionLazy.value
    }

    fun isAppReady(): Boolean {
        return appReady
    }

    fun getLaunchWidth(): Int {
        return launchWidth
    }

    fun getLaunchHeight(): Int {
        return launchHeight
    }


    @JvmStatic
    fun isTablet(): Boolean {
        return tabletLazy.value
    }

    /**
     * Follows the cached tablet flag, so it reports "apad" for a Google TV or a forced tablet mode
     * even on a phone-sized screen.
     */
    fun getDeviceType(): String {
        return if (isTablet()) "apad" else "aphone"
    }

    fun getScreenInches(): Float {
        return screenInchesLazy.value
    }

    fun getLastResumeTime(): Long {
        return lastResumeTime
    }

    /**
     * Zero is the value the field starts with, so this returns it to its not-yet-resumed state.
     */
    fun resetLastResumeTime() {
        lastResumeTime = 0
    }

    fun getHandler(): Handler {
        return FlipboardApplication.instance.handler
    }

    fun getUiThread(): Thread {
        return FlipboardApplication.instance.uiThread
    }

    @JvmStatic
    fun getAvailableTemplates() : List<SectionPageTemplate> {
        return templatesLazy.value
    }

    /**
     * Uses physical dpi on each axis rather than densityDpi. Example: 1080x1920 px at 480 dpi is
     * 2.25 by 4 inches, sqrt(5.0625 + 16) ≈ 4.59.
     */
    fun getScreenDiagonalInches(displayMetrics: DisplayMetrics): Float {
        val widthInInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightInInches = displayMetrics.heightPixels / displayMetrics.ydpi
        return Math.sqrt(
                (widthInInches * widthInInches + heightInInches * heightInInches).toDouble()).toFloat()
    }

    @JvmStatic
    fun restartApp(activity: Activity, restartIntent: Intent) {
        // CLEAR_TASK with NEW_TASK makes the relaunched activity start in a fresh task instead of
        // on top of the old one.
        restartIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // only the latest restart intent fires.
        val pendingIntent = PendingIntent.getActivity(activity, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        // The alarm is held by the system, so it still fires about 100 ms later after the process
        // below has exited; nothing after System.exit runs.
        activity.moveTaskToBack(true)
        System.exit(0)
    }

    /**
     * Migrate installed version if it's missing.
     */
    internal fun migrateInstalledVersion(preferences: SharedPreferences) {
        if (!preferences.contains(INSTALLED_VERSION_KEY) && "store" != "internal" && "store" != "store") {
            val installedVersion = StringFormatter.orDefault(FlipboardManager.readInstalledVersion(), "store")
            preferences.edit().putString(INSTALLED_VERSION_KEY, installedVersion).apply()
            FlipboardManager.onInstalledVersionSaved()
        }
    }


    /**
     * Defaults to 1 when the key has never been written.
     */
    val launchCount: Int
        get() = FlipboardManager.instance.prefs.getInt("launchCount", 1)

    val deviceInfo: String
        get() {
            // Block counts times block size give bytes for the /data partition; used is total
            // minus free.
            val stats = StatFs("/data")
            val blockSize = stats.blockSizeLong
            val total = stats.blockCountLong * blockSize
            val free = stats.freeBlocksLong * blockSize
            val used = total - free

            val runtime = Runtime.getRuntime()
            val info = "cpus=" + runtime.availableProcessors() +
                    ",mem=" + MapUtil.formatBytes(runtime.totalMemory() - runtime.freeMemory()) +
                    "/" + MapUtil.formatBytes(runtime.maxMemory()) +
                    ",disk=" + MapUtil.formatBytes(used) +
                    "/" + MapUtil.formatBytes(total) +
                    ",cpufreq(min,max,cur)=" + readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq") +
                    "," + readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") +
                    "," + readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq") +
                    ",MemTotal="
            // -1 means not yet read; the result, or 0 when parsing fails, is cached so
            // /proc/meminfo is read at most once per process.
            if (memTotalBytes < 0) {
                // Spaces are removed and the text lowercased, e.g. "MemTotal:   2048000 kB"
                // becomes "memtotal:2048000kb"; the number sits between the label (9 characters)
                // and "kb", so this gives 2048000 * 1024 bytes.
                val meminfo = readFirstLine("/proc/meminfo").replace(Regex(" "), "").toLowerCase()
                val memTotalIndex = meminfo.indexOf("memtotal:")
                val kbIndex = meminfo.indexOf("kb")
                if (memTotalIndex >= 0 && kbIndex >= 0) {
                    memTotalBytes = java.lang.Long.parseLong(meminfo.substring(memTotalIndex + 9, kbIndex)) * 1024
                } else {
                    memTotalBytes = 0
                }
            }
            return info + memTotalBytes
        }

    private var memTotalBytes = -1L

    /**
     * Returns only the first line of the file, or "unknown" when opening or reading throws, as
     * with a missing sysfs node.
     */
    private fun readFirstLine(fileName: String): String {
        val fileReader: FileReader
        val bufferedReader: BufferedReader
        val line: String
        try {
            fileReader = FileReader(fileName)
            bufferedReader = BufferedReader(fileReader)
            line = bufferedReader.use { it.readLine() }
        } catch (e: Exception) {
            return "unknown"
        }

        try {
            bufferedReader.close()
            fileReader.close()
        } catch (e: Exception) { }
        return line
    }

    val displayInfo: String
        get() {
            val displayMetrics = getResources().displayMetrics
            val screenInches = getScreenDiagonalInches(displayMetrics)

            // Unnamed size buckets fall through to their raw masked integer.
            var size = when (getResources().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
                Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
                else -> (getResources().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK).toString()
            }
            // Only the five named densities get labels; any other bucket, such as 480, is printed
            // as its number.
            val density = when (displayMetrics.densityDpi) {
                DisplayMetrics.DENSITY_LOW -> "low"
                DisplayMetrics.DENSITY_MEDIUM -> "medium"
                DisplayMetrics.DENSITY_TV -> "tv"
                DisplayMetrics.DENSITY_HIGH -> "high"
                DisplayMetrics.DENSITY_XHIGH -> "xhigh"
                else -> displayMetrics.densityDpi.toString()
            }
            // "density=" appears twice: first the bucket label, later the float scale factor.
            return ("size=" + size +
                    "," + screenInches +
                    "," + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels +
                    ",density=" + density +
                    "," + displayMetrics.xdpi + "x" + displayMetrics.ydpi +
                    ",densityDpi=" + displayMetrics.densityDpi +
                    ",density=" + displayMetrics.density +
                    ",scaledDensity=" + displayMetrics.scaledDensity)
        }

    // Resets per-version state when the version or the build number changes
    fun checkVersionUpgrade() {
        // null on first launch, so the block below also runs then.
        val lastLaunchedVersion = FlipboardManager.instance.prefs.getString("lastLaunchedVersion", null)
        // Runs only when the version name changes; a new build number alone is handled by the
        // second block.
        if (!getVersionName().equals(lastLaunchedVersion)) {
            FlipboardManager.instance.prefs.edit()
                    .putString("lastLaunchedVersion", getVersionName())
                    .putInt("currentVersionLaunchCount", 1)
                    .apply()

            val newVersion = FlipboardManager.versionCode(getVersionName())
            // The stored app_version_value is compared as a version code; it is removed and the
            // upgrade hook runs only when the running version is strictly newer.
            val previousVersion = FlipboardManager.versionCode(FlipboardManager.instance.prefs.getString("app_version_value", SettingsFragment.APP_VERSION_DEFAULT))
            if (newVersion > previousVersion) {
                FlipboardManager.instance.prefs.edit().remove("app_version_value").apply()
                FlipboardManager.instance.onAppVersionUpgraded()
            }
        }

        // E.g. "4.0.13.4208"; any change in name or build resets the update alert count.
        val minorVersionCode = getVersionName() + "." + getBuildNumber()
        if (!minorVersionCode.equals(FlipboardManager.instance.prefs.getString("lastLaunchedMinorVersion", null))) {
            FlipboardManager.instance.prefs.edit()
                    .putInt("update_alert_count", 0)
                    .putString("lastLaunchedMinorVersion", minorVersionCode)
                    .apply()
        }
    }

    /**
     * Synchronized because installTime is filled in lazily and may be read from several threads.
     */
    @Synchronized
    fun isInstallGraceOver(): Boolean {
        val currentTime = System.currentTimeMillis()
        // installTime is worked out only once; after that the cached value is compared with the
        // current time.
        if (installTime == 0L) {
            val buildTimeString = BuildDates.getBuildTime(getInstance())
            if (buildTimeString != null && buildTimeString != "unknown") {
                // Determine install time based on build time
                try {
                    // Parse failures are logged and leave installTime at 0, which triggers the
                    // fixed fallback below.
                    val buildTime = SimpleDateFormat("yyyy-MM-dd HH:mm, Z").parse(buildTimeString)
                    // Subtract a day
                    installTime = buildTime.time - 86400000L
                } catch (e: ParseException) {
                    FlipboardActivity.log.logException(e)
                }

            }
            if (installTime == 0L) {
                // Fall back to a fixed start time
                installTime = INSTALL_GRACE_START
            }
        }
        return currentTime > installTime
    }

    @JvmStatic
    fun isPortrait(): Boolean {
        // Stored as a string; "2" is auto, "1" always gives false and any other number gives true.
        // A non-numeric value throws NumberFormatException.
        val flipOrientation = FlipboardManager.instance.prefs.getString("pref_key_flip_orientation", "2")!!.toInt()
        return if (2 == flipOrientation) {
            // auto
            !isTablet() && getResources().configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        } else if (1 == flipOrientation) {
            false
        } else {
            true
        }
    }

    /**
     * Case-insensitive; returns the first match in template order, or null when none matches.
     */
    fun findTemplateByName(name: String): SectionPageTemplate? {
        return getAvailableTemplates().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    // Forces US English on tablets when the system language is written right to left
    fun applyRtlLocale() {
        if (AppInfo.isTablet()) {
            val currentLocale = getResources().configuration.locale.language
            // Language codes for Hebrew (legacy "iw"), Arabic, Farsi and Urdu.
            if ("iw" == currentLocale || "ar" == currentLocale || "fa" == currentLocale || "ur" == currentLocale) {
                // Changes both the JVM default locale and the app resources' configuration, so
                // formatting and string lookup both switch to US English.
                Locale.setDefault(Locale.US)
                val configuration = getResources().configuration
                configuration.setLocale(Locale.US)
                getResources().updateConfiguration(configuration, getResources().displayMetrics)
            }
        }
    }

    /**
     * Values are read at call time, so a later orientation or preference change needs a new
     * config.
     */
    fun createPullRefreshConfig(): PullRefresh.PullRefreshConfig {
        return PullRefresh.PullRefreshConfig().apply {
            backgroundColor = ContextCompat.getColor(getInstance(), R.color.background_light)
            sideBackground = getDrawable(R.drawable.background_pattern)
            flipDownArrow = getDrawable(R.drawable.pull_refresh)
            flipDownText = getInstance().getString(R.string.flip_down_to_refresh)
            flipUpText = getInstance().getString(R.string.release_to_refresh)
            flipDownLoadMoreText = getInstance().getString(R.string.flip_up_to_load_more)
            flipUpLoadMoreText = getInstance().getString(R.string.release_to_load_more)
            columnWidth = getResources().getDimensionPixelSize(R.dimen.item_space)
            windowWidth = FlipboardManager.getWindowWidth()
            // Right-to-left layout is never set here; applyRtlLocale moves RTL tablet users to
            // English instead.
            isRtl = false
            isPortrait = AppInfo.isPortrait()
        }
    }

    private fun getDrawable(drawableId: Int): Drawable? {
        return ResourcesCompat.getDrawable(getResources(), drawableId, null)
    }

    fun upgradePreferences(prefs: SharedPreferences) {
        val all = prefs.all

        // retainAll narrows the object's own set in place to keys present in these preferences, so
        // the loop only touches stored legacy keys.
        preservedPrefKeys.retainAll(all.keys)

        Log.d("FlipboardApplication", "NewSettingsFragment.tryUpgradePreferences - Upgrading ${preservedPrefKeys.size} preference(s).")

        val editor = prefs.edit()
        for (prefName in preservedPrefKeys) {
            // Each legacy int becomes a string under its new key and the old key is removed, e.g.
            // font_size 120 becomes pref_font_size "120".
            when (prefName) {
                "application_mode" -> editor.putString("pref_app_mode", prefs.getInt("application_mode", 2).toString()).remove("application_mode")
                "flip_orientation" -> editor.putString("pref_key_flip_orientation", prefs.getInt("flip_orientation", 2).toString()).remove("flip_orientation")
                "font_size" -> editor.putString("pref_font_size", prefs.getInt("font_size", 100).toString()).remove("font_size")
            }
        }

        // Puts and removes are committed together in one asynchronous apply.
        editor.apply()
    }

    internal var debugFlag = false

    /**
     * Returns null when no leak watcher has been set, otherwise Unit after handing the reference
     * to it.
     */
    fun watchForLeak(watchedReference: Any): Unit? {
        return AppInfo.leakWatcher?.let { it.watch(watchedReference) }
    }

    internal var leakWatcher: com.squareup.leakcanary.RefWatcher? = null

    @JvmStatic
    fun applyFontScale() {
        val prefs = FlipboardManager.instance.prefs
        // With no stored preference, scaledDensity keeps its system value.
        if (prefs.contains("pref_font_size")) {
            var scale = prefs.getString("pref_font_size","100")!!.toInt() / 100.0f
            val metrics = AppInfo.getResources().displayMetrics
            // Rounds to the nearest eighth and changes the shared display metrics in place.
            // Example: "120" with density 2.0 gives 1.2 * 2 * 8 = 19.2, rounded to 19, so
            // scaledDensity is 2.375.
            metrics.scaledDensity = Math.round(scale * metrics.density * 8).toFloat() / 8
        }
    }

    /**
     * Adapts JsonConverter to JsonParser, delegating both directions without extra handling.
     */
    internal class JsonSerializer : JsonConverter {

        override fun <T : Any?> toJson(`object`: T): String {
            return JsonParser.toJson(`object`)
        }

        override fun <T : Any?> fromJson(json: String, classOT: Class<T>): T {
            return JsonParser.fromJson(json, classOT)
        }
    }
    
    private val preservedPrefKeys = hashSetOf (
            "application_mode",
            "flip_orientation",
            "font_size" )

    /**
     * Casts every event to FlipEvent, so any other type throws ClassCastException; returns a boxed
     * Boolean, true only for FLIP_STARTED.
     */
    private object FlipStartedFilter: Func1<Any?, Any?> {
        override fun call(event: Any?): Any? {
            val flipEvent = event as FlipEvents.FlipEvent
            return flipEvent.type == FlipEvents.FlipEventType.FLIP_STARTED
        }
    }

    private object FlipRecorder: Action1<Any?> {
        /**
         * Ignores the event and only counts one flip for rating purposes.
         */
        override fun call(t: Any?) {
            RateUtil.recordFlip()
        }
    }

    private object OomHandler: Action1<Any?> {
        override fun call(t: Any?) {
            // Expects the emitted value to be an OutOfMemoryError; the in-memory content cache is
            // cleared before the error is logged.
            val oom = t as OutOfMemoryError
            ContentCacheUtil.clearMemory()
            BrowserHelper.logException(oom,"Trying to avoid crash")
        }
    }

    private fun hasInternalBuild(): Boolean {
        return try {
            // Lists launcher activities with metadata; true if any belongs to a package whose name
            // contains "flipboard.internal", false when the query throws.
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            getInstance().packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA)
                    .map { it.activityInfo.applicationInfo }
                    .filter { it.packageName.contains("flipboard.internal") }
                    .any()
        } catch (e: Exception) {
            false
        }
    }

    private fun isTabletDevice(): Boolean {
        // The legacy integer key wins whenever it is present, even if the newer string preference
        // also exists.
        var deviceMode = if (FlipboardManager.instance.prefs.contains("application_mode")) { // legacy integer setting
            FlipboardManager.instance.prefs.getInt("application_mode", 2)
        } else {
            var prefsAppMode = FlipboardManager.instance.prefs.getString("pref_app_mode", "2")!!.toInt()
                // Values above 2 are treated as 2 (automatic); 0, negatives and other values other
                // than 1 mean phone.
                prefsAppMode = Math.min(2, prefsAppMode)
            prefsAppMode
        }
        var isTablet = deviceMode == 1 // 2 means automatic: use the device type
        if (deviceMode == 2) {
            isTablet = getResources().getBoolean(R.bool.is_tablet)
        }
        try { // a Google TV always counts as a tablet
            // Checked after the preference, so it overrides even an explicit phone mode.
            if (getInstance().packageManager.hasSystemFeature("com.google.android.tv")) {
                return true
            }
        } catch (e: Exception) { }
        return isTablet
    }

    /**
     * Reads the cached check for an installed internal build.
     */
    fun getReportBugEnabled(): Boolean {
        return reportBugLazy.value
    }

}
