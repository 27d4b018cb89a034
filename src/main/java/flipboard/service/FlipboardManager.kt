package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import flipboard.json.JsonParser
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
    }

    /** The typeface of post titles. */
    fun getTitleTypeface(): android.graphics.Typeface = android.graphics.Typeface.SERIF

    /** The typeface of body text. */
    fun getTypeface(): android.graphics.Typeface = android.graphics.Typeface.DEFAULT
}
