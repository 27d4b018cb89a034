package flipboard.service

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.toolbox.events.NoopSubscriber
import flipboard.util.NativeAdHelper

/** A section the user can open: its metadata and its feed. */
class Section(val meta: TocSection) {

    fun title(): String? = meta.title

    /** A magazine is owned by the user whose username it names. */
    fun isOwnedBy(user: User): Boolean =
        meta.authorUsername != null && meta.authorUsername == user.getAccount("flipboard")?.profile?.screenname

    /**
     * Places the feed's ads among [items]: the ads of one position compete (NativeAdHelper.sortAds
     * picks the first that loads) and the winner's item goes in at that position; a no-ad entry adds
     * nothing. [onPlaced] runs on the main thread after each insert.
     */
    fun placeAds(ads: List<Ad>?, items: MutableList<FeedItem>, onPlaced: (FeedItem) -> Unit) {
        ads?.groupBy { it.position }?.forEach { (position, slot) ->
            NativeAdHelper.sortAds(slot).subscribe(object : NoopSubscriber<Ad>() {
                override fun onNext(t: Ad) {
                    val item = t.item
                    if (!t.isNoAd() && item != null) {
                        items.add(Math.min(position, items.size), item)
                        onPlaced(item)
                    }
                }
            })
        }
    }
}
