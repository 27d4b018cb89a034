package flipboard.util

import android.content.Context

/** Image loading: the same loader as [ContentCacheUtil]. */
object Load {
    @JvmStatic
    fun with(context: Context): ContentCacheUtil.Loader = ContentCacheUtil.with(context)
}
