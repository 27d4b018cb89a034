package flipboard.util
import flipboard.service.FlipboardManager

import android.util.Log

/** Web helpers (only the members the io area calls; the login area owns the rest). */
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
