package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.GenericFragmentActivity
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
        val intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.settings_authorize_web_login), GenericFragmentActivity.TYPE_WEB_LOGIN, navFrom)
        context.startActivity(intent.putExtra(GenericFragmentActivity.EXTRA_TOKEN_URI, tokenUri))
    }

    /** Opens [item]'s page. */
    @JvmStatic
    fun route(activity: Activity, item: FeedItem, section: Section?, navFrom: String) {
        activity.startActivity(WebViewActivity.createIntent(activity, item.sourceURL, null).putExtra("nav_from", navFrom))
    }

    /** Opens the page of [item]'s video, [videoItem]. */
    @JvmStatic
    fun route(activity: Activity, item: FeedItem, section: Section?, navFrom: String, videoItem: FeedItem) =
        route(activity, videoItem, section, navFrom)

    @JvmStatic
    fun handleItemTap(activity: Activity, item: FeedItem, section: Section?, navFrom: String) = route(activity, item, section, navFrom)

    @JvmStatic
    fun playVideo(activity: Activity, item: FeedItem, section: Section?, navFrom: String, videoItem: FeedItem) =
        route(activity, item, section, navFrom, videoItem)

    const val EXTRA_SECTION_ID = "extra_section_id"
    const val EXTRA_NAV_FROM = "extra_nav_from"

    /** Opens [section]'s own screen. */
    @JvmStatic
    fun openSection(context: Context, section: Section, navFrom: String) {
        context.startActivity(Intent().setClassName(context, "flipboard.activities.SectionActivity")
            .putExtra(EXTRA_SECTION_ID, section.meta.remoteid)
            .putExtra(EXTRA_NAV_FROM, navFrom))
    }
}
