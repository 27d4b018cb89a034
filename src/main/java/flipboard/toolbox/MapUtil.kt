package flipboard.toolbox

import java.io.File

object MapUtil {
    /** The cache directories that exist but are not in use, so they can be cleared. */
    @JvmStatic
    val otherCacheLocations: MutableSet<File> = java.util.Collections.synchronizedSet(LinkedHashSet())

    @JvmStatic
    fun recordCacheLocation(directory: File?) {
        if (directory != null) otherCacheLocations.add(directory)
    }
}
