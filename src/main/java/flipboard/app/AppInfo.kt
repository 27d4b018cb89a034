package flipboard.app

import android.content.res.Resources

/** The app's device facts (the members home's views use). */
object AppInfo {
    @JvmField
    val instance: AppInfo = this

    fun getResources(): Resources = FlipboardApplication.instance.resources

    /** A tablet layout: the smallest width is 600dp or more. */
    fun isTablet2(): Boolean = getResources().configuration.smallestScreenWidthDp >= 600

    fun isPhone(): Boolean = !isTablet2()

    fun createPullRefreshConfig(): flipboard.app.flipping.PullRefresh.PullRefreshConfig {
        val app = FlipboardApplication.instance
        return flipboard.app.flipping.PullRefresh.PullRefreshConfig().apply {
            backgroundColor = android.support.v4.content.ContextCompat.getColor(app, R.color.background_light)
            flipDownText = app.getString(R.string.flip_down_to_refresh)
            flipUpText = app.getString(R.string.release_to_refresh)
            flipDownLoadMoreText = app.getString(R.string.flip_up_to_load_more)
            flipUpLoadMoreText = app.getString(R.string.release_to_load_more)
            columnWidth = getResources().getDimensionPixelSize(R.dimen.item_space)
        }
    }
}
