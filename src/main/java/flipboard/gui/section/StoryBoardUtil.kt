package flipboard.gui.section

import flipboard.model.FeedItem

/** Prepares a story board (an item that holds a set of items) for the item views. */
object StoryBoardUtil {
    /** Drops the story board's items that have no type, which no item view can show. */
    @JvmStatic
    fun processStoryBoard(item: FeedItem): FeedItem {
        item.items = item.items?.filter { it.type != null }
        return item
    }
}
