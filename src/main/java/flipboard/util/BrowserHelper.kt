package flipboard.util
import flipboard.service.FlipboardManager

import android.util.Log

/** Web helpers: opening links, clearing the web cache, logging. */
object BrowserHelper {

    enum class Level { INFO, WARNING, ERROR }

    @JvmStatic
    fun logException(t: Throwable, message: String) {
        Log.e("BrowserHelper", message, t)
    }

    @JvmStatic
    fun clearCache() {
        FlipboardManager.instance.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
