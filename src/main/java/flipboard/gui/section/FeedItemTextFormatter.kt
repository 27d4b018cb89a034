package flipboard.gui.section

import flipboard.model.FeedItem

object FeedItemTextFormatter {
    /** The title an item shows: its own, else the title of the item it refers to. */
    @JvmStatic
    fun getTitle(item: FeedItem): String? = item.title ?: item.refersTo?.title
}
