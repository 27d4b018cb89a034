package flipboard.widget

import android.content.Context
import android.content.SharedPreferences
import flipboard.service.FlipboardManager

/** The home-screen widget's settings: how often it updates. */
class FlipboardWidgetManager private constructor(private val prefs: SharedPreferences) {

    /** The update interval in ms (0 for never), or -1 when none was chosen. */
    fun getUpdateInterval(): Long = prefs.getInt(PREF_UPDATES, -1).toLong()

    fun setUpdateInterval(interval: Long) {
        prefs.edit().putInt(PREF_UPDATES, interval.toInt()).apply()
    }

    companion object {
        const val PREF_UPDATES = "widget_updates"

        @JvmStatic
        fun getPrefs(context: Context): SharedPreferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE)

        @JvmStatic
        fun getInstance(): FlipboardWidgetManager = FlipboardWidgetManager(getPrefs(FlipboardManager.instance.context))
    }
}
