package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

object ActivityClickTracker {

    /** A tap on an item (or on its attribution) opens it. */
    @JvmStatic
    fun handleClick(item: FeedItem, section: Section?, activity: FlipboardActivity, navFrom: String) {
        ActivityRouter.handleItemTap(activity, item, section, navFrom)
    }
}
