package flipboard.util

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import flipboard.activities.MainActivity

object NavigationUtil {

    /** Opens [url] in the app that views it (the browser for a web page). */
    @JvmStatic
    fun openUrl(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log2.getLogger("navigation").warning("no app opens $url")
        }
    }

    /** The first email address among the device's accounts, or null. */
    @JvmStatic
    fun getDefaultEmail(context: Context): String? = try {
        AccountManager.get(context).accounts.map { it.name }.firstOrNull { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
    } catch (e: SecurityException) {
        null
    }

    @JvmStatic
    fun openHome(activity: Activity) {
        activity.startActivity(Intent(activity, MainActivity::class.java))
    }
}
