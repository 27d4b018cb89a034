package flipboard.app.flipping

import android.graphics.drawable.Drawable

/** Pull to refresh and load more on a flip view: what it shows while the user pulls. */
class PullRefresh {

    class PullRefreshConfig {
        var backgroundColor = 0
        var sideBackground: Drawable? = null
        var flipDownArrow: Drawable? = null
        /** Shown while the first page is pulled down, then [flipUpText] once letting go refreshes. */
        var flipDownText: String? = null
        var flipUpText: String? = null
        /** Shown while the last page is pulled up, then [flipUpLoadMoreText] once letting go loads more. */
        var flipDownLoadMoreText: String? = null
        var flipUpLoadMoreText: String? = null
        var columnWidth = 0
        var windowWidth = 0
        var isRtl = false
        var isPortrait = true
    }
}
