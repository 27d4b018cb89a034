package flipboard.util
import android.util.Pair
import flipboard.service.FlipboardManager
import java.io.File

/** The content cache (only what AppInfo calls; the home area owns the rest). */
object ContentCacheUtil {
    private val memory = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /** Drops what the cache keeps in memory. */
    @JvmStatic
    fun clearMemory() {
        memory.clear()
    }

    /** The bytes the cache holds and the size chosen for it, as texts. */
    @JvmStatic
    fun getCacheStatus(): Pair<String, String>? {
        val used = FlipboardManager.instance.context.cacheDir.walkBottomUp().filter(File::isFile).sumOf(File::length)
        return Pair(String.format("%.1f MB", used / 1048576.0), FlipboardManager.instance.prefs.getString("cache_size", "128MB"))
    }
}
