package flipboard.util

import android.util.Pair
import flipboard.service.FlipboardManager
import java.io.File

/** Placeholder in the settings branch: the content cache status the settings screen shows. */
object ContentCacheUtil {
    /** The bytes the cache holds and the size chosen for it, as texts. */
    @JvmStatic
    fun getCacheStatus(): Pair<String, String>? {
        val used = FlipboardManager.instance.context.cacheDir.walkBottomUp().filter(File::isFile).sumOf(File::length)
        return Pair(String.format("%.1f MB", used / 1048576.0), FlipboardManager.instance.prefs.getString("cache_size", "128MB"))
    }
}
