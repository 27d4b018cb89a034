package flipboard.toolbox

import flipboard.service.FlipboardManager
import java.io.File
import java.util.Locale

/** Small helpers for maps, sizes and texts. */
object MapUtil {

    /** A byte count for people: "512 B", "1.5 KB", "2.0 MB", "1.2 GB". */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** The Boolean under [key], or [defaultValue] when the map has none. */
    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean =
            (map?.get(key) as? Boolean) ?: defaultValue

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()

    /** Remembers the cache directory not in use, so its space can be given back. */
    @JvmStatic
    fun recordCacheLocation(dir: File?) {
        FlipboardManager.instance.prefs.edit().putString("unused_cache_location", dir?.path).apply()
    }
}
