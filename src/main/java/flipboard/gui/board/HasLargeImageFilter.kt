/*
 * Accepts a feed item when its available image reports a large URL.
 */
package flipboard.gui.board

import flipboard.model.FeedItem

object HasLargeImageFilter : (FeedItem) -> Boolean {
    override fun invoke(item: FeedItem): Boolean {
        val image = item.getAvailableImage()
        return image?.getLargeURL() != null
    }
}
