package flipboard.util

import android.app.Activity
import android.support.design.widget.Snackbar
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import flipboard.app.FlipboardApplication
import flipboard.model.FeedItem
import flipboard.service.Section

/** Links and web pages: opening them, and the helpers around them. */
object BrowserHelper {

    enum class Level { INFO, WARNING, ERROR }

    private val log = Log2.getLogger("browser")

    /** Turns each link of [text] into a span that opens it in the app. */
    @JvmStatic
    fun makeLinksClickable(text: Spanned): CharSequence {
        val builder = SpannableStringBuilder(text)
        for (span in builder.getSpans(0, builder.length, URLSpan::class.java)) {
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            builder.removeSpan(span)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    (widget.context as? Activity)?.let { UrlOpener.openUrl(it, span.url, null, null) }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    @JvmStatic
    fun openUrl(activity: Activity, url: String) = UrlOpener.openUrl(activity, url, null, null)

    /** The web address of [item] in [section], or null when it has none. */
    @JvmStatic
    fun itemUrl(section: Section, item: FeedItem): String? = item.primaryItem.sourceURL

    @JvmStatic
    fun showSnackbar(view: View, activity: Activity, messageResId: Int, callback: Snackbar.Callback?) {
        val snackbar = Snackbar.make(view, activity.getString(messageResId), Snackbar.LENGTH_SHORT)
        if (callback != null) snackbar.addCallback(callback)
        snackbar.show()
    }

    /** Empties the app's cache of downloaded pages and files. */
    @JvmStatic
    fun clearCache() {
        val dir = FlipboardApplication.instance.cacheDir
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    @JvmStatic
    fun trace(message: String) = log.debug(message)

    @JvmStatic
    fun logException(t: Throwable, message: String?) {
        log.warning("$message: $t")
    }
}
