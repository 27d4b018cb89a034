/*
 * Accepts only post items whose title is neither null nor empty.
 */
package flipboard.gui.board

import flipboard.model.FeedItem

object PostTitleFilter : (FeedItem) -> Boolean {
    override fun invoke(item: FeedItem) = item.isPost() && !item.getTitle().isNullOrEmpty()
}
