package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import flipboard.app.R
import flipboard.json.JsonParser
import flipboard.model.ConfigFirstLaunch
import flipboard.model.UserInfo
import flipboard.toolbox.subscribeOnIo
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
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        /** Runs [task] on a background thread. */
        @JvmStatic
        fun execute(task: Runnable) = background.execute(task)

        @JvmStatic
        fun postDelayed(delayMillis: Long, task: Runnable) = mainHandler.postDelayed(task, delayMillis)

        @JvmStatic
        fun postOnMainThread(task: Runnable) = mainHandler.post(task)

        /** Saves the full name, avatar and username of the signed-in user on the server and here. */
        @JvmStatic
        fun updateUserDetails(fullName: String, avatarUrl: String?, username: String): Observable<UserInfo> =
            FlapClient.client.updateUserDetails(fullName, avatarUrl, username).subscribeOnIo().map { info ->
                if (!info.success) throw IOException(info.errormessage)
                val user = instance.currentUser
                user.getAccount("flipboard")?.let { account ->
                    account.name = info.name
                    account.profile.screenname = info.username ?: ""
                    account.profile.image = info.image
                }
                instance.setUser(user)
                info
            }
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
}
