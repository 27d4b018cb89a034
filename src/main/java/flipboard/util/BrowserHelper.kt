package flipboard.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.design.widget.Snackbar
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Web helpers: opening pages in the browser with the app's snackbars, clearing the web cache, logging. */
object BrowserHelper {

    enum class Level { INFO, WARNING, ERROR }

    private val log = Log2.getLogger("browser")

    @JvmStatic
    fun logException(t: Throwable, message: String) {
        android.util.Log.e("BrowserHelper", message, t)
    }

    @JvmStatic
    fun clearCache() {
        FlipboardManager.instance.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** The web page of an item, when it has one. */
    @JvmStatic
    fun itemUrl(section: Section, item: FeedItem): String? = item.primaryItem.sourceURL

    @JvmStatic
    fun openUrl(activity: FlipboardActivity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            log.warning("no browser for $url")
        }
    }

    @JvmStatic
    fun showSnackbar(view: View, activity: FlipboardActivity, textId: Int, callback: Snackbar.Callback) {
        Snackbar.make(view, activity.getString(textId), Snackbar.LENGTH_LONG).addCallback(callback).show()
    }

    @JvmStatic
    fun trace(message: String) {
        log.debug(message)
    }
}
