package flipboard.gui.section

import flipboard.model.FeedItem

object FeedItemTextFormatter {
    @JvmStatic
    fun getTitleText(item: FeedItem): String? = item.strippedTitle

    @JvmStatic
    fun getExcerptText(item: FeedItem): String? = item.strippedExcerptText
}
