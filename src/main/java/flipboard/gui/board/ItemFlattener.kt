/*
 * Expands a group into its children, or nothing if it has none; other items stay as they are.
 */
package flipboard.gui.board

import flipboard.model.FeedItem

object ItemFlattener : (FeedItem) -> Sequence<FeedItem> {
    override fun invoke(item: FeedItem) = if (item.isGroup()) {
        item.getItems()?.asSequence() ?: emptySequence<FeedItem>()
    } else {
        sequenceOf(item)
    }
}
