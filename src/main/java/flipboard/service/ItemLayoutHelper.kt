package flipboard.service

import flipboard.model.FeedItem

object ItemLayoutHelper {
    /**
     * Whether a post shows its image on the left rather than the right: alternate posts do, by
     * their id, so that consecutive image-right pages do not all look alike.
     */
    @JvmStatic
    fun shouldSwapSides(item: FeedItem): Boolean = ((item.id?.hashCode() ?: 0) and 1) == 1
}
