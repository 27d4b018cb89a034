package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import flipboard.activities.FlipboardAuthenticatorActivity

/** Opens a URL the app was handed: the app's own links in the app, others in the browser. */
object UrlOpener {
    @JvmStatic
    fun openUrl(activity: Activity, url: String?, navFrom: String?, extras: Bundle?) {
        if (url == null) return
        val uri = Uri.parse(url)
        if (uri.scheme == "flipboard" && uri.host == "authorize") {
            activity.startActivity(Intent(activity, FlipboardAuthenticatorActivity::class.java).setData(uri)
                .putExtra("flipboard_nav_from", navFrom).apply { if (extras != null) putExtras(extras) })
        } else {
            NavigationUtil.openUrl(activity, url)
        }
    }
}
