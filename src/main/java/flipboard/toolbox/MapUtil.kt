package flipboard.toolbox

/** Small helpers for maps and values. */
object MapUtil {
    /** The value under [key], or [default] when the map or the key is absent. */
    @JvmStatic
    fun getBoolean(map: Map<String, Boolean>?, key: String, default: Boolean): Boolean = map?.get(key) ?: default
}
