package flipboard.util

import flipboard.service.FlipboardManager

/** Placeholder in the settings branch: clears the content the app has cached. */
object BrowserHelper {
    @JvmStatic
    fun clearCache() {
        FlipboardManager.instance.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
