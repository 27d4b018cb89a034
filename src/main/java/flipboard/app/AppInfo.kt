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
}
