package flipboard.util

/** The content cache (only what AppInfo calls; the home area owns the rest). */
object ContentCacheUtil {
    private val memory = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /** Drops what the cache keeps in memory. */
    @JvmStatic
    fun clearMemory() {
        memory.clear()
    }
}
