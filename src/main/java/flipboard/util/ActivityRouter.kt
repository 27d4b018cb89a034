package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.service.Section

/** Starts the app's screens. */
object ActivityRouter {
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
