package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.dialog.DialogHelper
import flipboard.model.ConfigEdition
import flipboard.model.ConfigService
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Callback
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import flipboard.json.JsonParser
import flipboard.model.ConfigFirstLaunch
import flipboard.model.UserInfo
import flipboard.util.Log2
import flipboard.util.OnboardingPrefs
import okhttp3.HttpUrl
import rx.Observable
import java.io.IOException
import java.util.concurrent.Executors

/**
 * The app-wide state: one preference store (the default SharedPreferences, the same store that the
 * settings screens write), the current user and the account store.
 */
class FlipboardManager(val context: Context) {

    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    var currentUser: User = loadUser()
        private set

    val accountStore = AccountStore(this)

    private fun loadUser(): User =
        prefs.getString(PREF_USER, null)?.let { JsonParser.fromJson(it, User::class.java) } ?: User()

    /** Makes [user] the current user and keeps it for the next start. */
    fun setUser(user: User) {
        currentUser = user
        prefs.edit().putString(PREF_USER, JsonParser.toJson(user)).apply()
    }

    fun isFirstLaunchDone(): Boolean = prefs.getBoolean(PREF_FIRST_LAUNCH_DONE, false)

    fun onSignInComplete() {
        prefs.edit().putBoolean(PREF_FIRST_LAUNCH_DONE, true).apply()
    }

    companion object {
        const val PREF_USER = "current_user"
        const val PREF_FIRST_LAUNCH_DONE = "first_launch_done"

        @JvmStatic
        lateinit var instance: FlipboardManager

        private val background = Executors.newCachedThreadPool()

        /** Runs [task] on a background thread. */
        @JvmStatic
        fun execute(task: Runnable) = background.execute(task)

        @JvmStatic
        fun postDelayed(delayMillis: Long, task: Runnable) = Handler(Looper.getMainLooper()).postDelayed(task, delayMillis)

        @JvmStatic
        fun postOnMainThread(task: Runnable) = Handler(Looper.getMainLooper()).post(task)

        /** A callback waiting for the server's maintenance to end; taken once by the caller. */
        @JvmField
        var maintenanceCallback: Callback<Any?>? = null

        /** The content guide's editions as last loaded. */
        private var editions: List<ConfigEdition>? = null

        /** The title a push notification type shows with, e.g. "breaking_news" gives "Breaking news". */
        @JvmStatic
        fun getNotificationTitle(key: String): CharSequence {
            val context = instance.context
            val id = context.resources.getIdentifier("notification_title_$key", "string", context.packageName)
            return if (id != 0) context.getString(id) else key.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }

        /** The services the app knows. */
        @JvmStatic
        fun getServices(): Iterable<ConfigService> = ServiceRegistry.getServices()

        @JvmStatic
        fun setEditions(editions: List<ConfigEdition>?) {
            this.editions = editions
        }

        /** The edition the user chose (stored locale and language), else the one the guide marks current. */
        @JvmStatic
        fun getCurrentEdition(): ConfigEdition? {
            val list = editions ?: return null
            val locale = instance.prefs.getString(PREF_CONTENT_GUIDE_LOCALE, null)
            val language = instance.prefs.getString(PREF_CONTENT_GUIDE_LANGUAGE, null)
            return list.firstOrNull { locale != null && it.locale == locale && it.language == language }
                ?: list.firstOrNull { it.currentEdition }
        }

        /** The stored edition changed: the editions held so far are stale until the guide loads again. */
        @JvmStatic
        fun onEditionChanged() {
            editions = null
        }

        /** Loads [name] (a file of the API server, or a URL); [listener] hears after this returns. */
        @JvmStatic
        fun loadFile(name: String, listener: FileLoader.FileListener): FileLoader {
            val loader = FileLoader(name)
            loader.addListener(listener)
            loader.startLoading()
            return loader
        }

        @JvmStatic
        fun showError(message: String) {
            postOnMainThread(Runnable { Toast.makeText(instance.context, message, Toast.LENGTH_LONG).show() })
        }

        /** Tells the user a newer version is available, with a button to the store page. */
        @JvmStatic
        fun showUpdatePrompt(activity: Activity) {
            DialogHelper.Builder(activity).setTitle(R.string.update_prompt_title).setMessage(R.string.update_prompt_message)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.update_prompt_button) { _, _ ->
                    val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
                    if (store.resolveActivity(activity.packageManager) != null) activity.startActivity(store)
                }.show()
        }

        const val PREF_CONTENT_GUIDE_LANGUAGE = "content_guide_language"
        const val PREF_CONTENT_GUIDE_LOCALE = "content_guide_locale"

        // Version helpers

        /** The install source kept by an older version, or null. */
        @JvmStatic
        fun readInstalledVersion(): String? = instance.prefs.getString("installed_from", null)

        @JvmStatic
        fun onInstalledVersionSaved() {
            instance.prefs.edit().remove("installed_from").apply()
        }

        /** A version name as one comparable number: "4.0.13" gives 40013, "0.0" gives 0. */
        @JvmStatic
        fun versionCode(version: String?): Int =
            (version ?: "").split('.').take(3).map { it.toIntOrNull() ?: 0 }
                .let { parts -> (parts + listOf(0, 0, 0)).take(3) }
                .let { (major, minor, patch) -> major * 10000 + minor * 100 + patch }

        @JvmStatic
        fun getWindowWidth(): Int = instance.context.resources.displayMetrics.widthPixels

        /** Saves the full name, avatar and username of the signed-in user on the server and here. */
        @JvmStatic
        fun updateUserDetails(fullName: String, avatarUrl: String?, username: String): Observable<UserInfo> =
            FlapClient.client.updateUserDetails(fullName, avatarUrl, username).subscribeOnIo().map { info ->
                if (!info.success) throw IOException(info.errormessage)
                val user = instance.currentUser
                user.getAccount("flipboard")?.let { account ->
                    account.name = info.name
                    account.profile.screenname = info.username
                    account.profile.image = info.image
                }
                instance.setUser(user)
                info
            }
    }

    /** A task that does nothing. */
    object EmptyTask : Runnable {
        override fun run() {}
    }

    /**
     * Signs the user out: closes the session on the server, forgets the user here and starts the
     * app again from the launch screen.
     */
    fun signOut(activity: Activity) {
        val session = currentUser.session
        FlapClient.client.logout(session).subscribeOnIo().subscribe(NoopSubscriber())
        setUser(User())
        accountStore.clear()
        activity.startActivity(LaunchActivity.createIntent(activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    // Version upkeep

    /** The build flavour part of the app version, e.g. "store". */
    fun getVersionSuffix(): String = prefs.getString(flipboard.app.AppInfo.INSTALLED_VERSION_KEY, null) ?: "store"

    /** After an upgrade, the disk caches written by the older version are dropped. */
    fun onAppVersionUpgraded() {
        flipboard.io.SectionCache.clearAll()
        flipboard.io.FavoritesManager.clearCache()
    }

    /**
     * Hands [callback] the follow recommendations (a list of ConfigSection under each section's
     * recommendation key) from the server, on the main thread.
     */
    fun getFollowRecommendations(callback: (Map<String, *>) -> Unit) {
        FlapClient.client.followRecommendations()
            .subscribeOn(rx.schedulers.Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : flipboard.toolbox.events.NoopSubscriber<flipboard.model.FollowRecommendationsResponse>() {
                override fun onNext(t: flipboard.model.FollowRecommendationsResponse) = callback(t.recommendations)
            })
    }


    // First launch and accounts

    /** Reloads the signed-in user from the store, as after a start. */
    fun resetState() {
        currentUser = loadUser()
    }

    fun getAccentColor(): Int = ContextCompat.getColor(context, R.color.brand_red)

    /** The first-launch reminder is for a user who has not finished first launch. */
    fun shouldShowReminder(): Boolean = !isFirstLaunchDone()

    /** A new account is choosing its first sections (onboarding state 2). */
    fun isOnboarding(): Boolean = OnboardingPrefs.onboardingState == 2

    private val firstLaunchConfig: ConfigFirstLaunch? by lazy {
        context.resources.openRawResource(R.raw.config_first_launch).use { JsonParser.parse(it, ConfigFirstLaunch::class.java) }
    }

    fun getConfigFirstLaunch(): ConfigFirstLaunch? = firstLaunchConfig

    /** While set, the settings screens change nothing. */
    @Volatile
    var locked = false

    fun isLocked(): Boolean = locked

    fun logPage(pageName: String) {
        Log2.getLogger("pages").debug("page $pageName")
    }

    /** Adds the signed-in user's id to a URL of the app's help pages. */
    fun prepareUrl(url: String): String {
        val parsed = HttpUrl.parse(url) ?: return url
        return parsed.newBuilder().addQueryParameter("userid", currentUser.uid).build().toString()
    }

    /** The typeface of post titles. */
    fun getTitleTypeface(): android.graphics.Typeface = android.graphics.Typeface.SERIF

    /** The typeface of body text. */
    fun getTypeface(): android.graphics.Typeface = android.graphics.Typeface.DEFAULT
}
