package flipboard.gui.section

import flipboard.model.FeedItem

object ItemDisplayUtil {
    /** Who the item comes from: its publisher, else its source's domain. */
    @JvmStatic
    fun getAttribution(item: FeedItem): CharSequence? = item.publisher ?: item.sourceDomain
}
