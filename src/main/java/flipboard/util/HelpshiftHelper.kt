package flipboard.util

import android.app.Activity
import flipboard.activities.WebViewActivity
import flipboard.app.R

/** The app's own help, shown as a web page. */
object HelpshiftHelper {
    const val HELP_URL = "file:///android_asset/help.html"

    @JvmStatic
    fun showHelp(activity: Activity) {
        activity.startActivity(WebViewActivity.createIntent(activity, HELP_URL, activity.getString(R.string.settings_help)))
    }

    /** Opens the help from [navFrom] (such as the rate-me card's support link). */
    @JvmStatic
    fun openSupport(activity: Activity, navFrom: String) = showHelp(activity)
}
