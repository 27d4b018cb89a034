package flipboard.app.flipping

import android.graphics.drawable.Drawable

/** Pull-to-refresh at the ends of a flipping view. */
object PullRefresh {

    /** What the pull-to-refresh shows: colours, art, texts and sizes (AppInfo fills it from resources). */
    class PullRefreshConfig {
        var backgroundColor = 0
        var sideBackground: Drawable? = null
        var flipDownArrow: Drawable? = null
        var flipDownText = ""
        var flipUpText = ""
        var flipDownLoadMoreText = ""
        var flipUpLoadMoreText = ""
        var columnWidth = 0
        var windowWidth = 0
        var isRtl = false
        var isPortrait = true
    }
}
