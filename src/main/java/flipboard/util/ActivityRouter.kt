package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardAuthenticatorActivity
import flipboard.activities.SectionActivity
import flipboard.activities.SettingsActivity
import flipboard.activities.WebViewActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/** Opens the app's screens. */
object ActivityRouter {

    /** Shows settings [section] (0 general ... 7 experiments); a [dialogKey] opens that row at once. */
    @JvmStatic
    fun showSettingsSection(context: Context, section: Int, dialogKey: String?) {
        if (context is SettingsActivity) {
            context.showSection(section, dialogKey)
            return
        }
        val intent = Intent(context, SettingsActivity::class.java)
            .putExtra(SettingsActivity.EXTRA_SECTION, section).putExtra(SettingsActivity.EXTRA_DIALOG, dialogKey)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Opens the screen that authorizes a web sign-in, with the scanned [tokenUri] if there is one. */
    @JvmStatic
    fun openWebLogin(context: Context, tokenUri: Uri?, navFrom: String) {
        context.startActivity(Intent(context, FlipboardAuthenticatorActivity::class.java).setData(tokenUri).putExtra(EXTRA_NAV_FROM, navFrom))
    }

    /** Opens the item's page in the app's web view. */
    @JvmStatic
    fun handleItemTap(activity: Activity, item: FeedItem, section: Section?, navFrom: String) {
        if (item.sourceURL != null) {
            activity.startActivity(WebViewActivity.createIntent(activity, item.sourceURL, item.strippedTitle).putExtra(EXTRA_NAV_FROM, navFrom))
        }
    }

    /** Plays [videoItem]'s H.264 video, or opens the video's page when it has none. */
    @JvmStatic
    fun playVideo(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String, videoItem: FeedItem) {
        if (videoItem.h264URL != null) {
            VideoPlayer.play(activity, videoItem.h264URL, item.metricValues, false, section)
        } else {
            handleItemTap(activity, videoItem, section, navFrom)
        }
    }

    const val EXTRA_SECTION_ID = "extra_section_id"
    const val EXTRA_NAV_FROM = "extra_nav_from"

    /** Opens [section]'s own screen. */
    @JvmStatic
    fun openSection(context: Context, section: Section, navFrom: String) {
        context.startActivity(Intent(context, SectionActivity::class.java)
            .putExtra(EXTRA_SECTION_ID, section.meta.remoteid)
            .putExtra(EXTRA_NAV_FROM, navFrom))
    }
}
