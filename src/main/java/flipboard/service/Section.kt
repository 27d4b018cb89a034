package flipboard.service

import flipboard.model.Ad
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.toolbox.events.NoopSubscriber
import flipboard.util.NativeAdHelper

/** A section: its metadata, its items and the user's relation to it. */
class Section(var meta: TocSection) {
    var isFavorite = false
    var items: List<FeedItem> = emptyList()
    var sidebarGroups: List<SidebarGroup>? = null
    var adId = 0
    var adType: String? = null
    var referringSectionId: String? = null

    fun title(): String = meta.title ?: ""

    fun hasId(id: String): Boolean = meta.remoteid == id

    fun isSameSection(other: Section): Boolean = other.meta.remoteid == meta.remoteid


    constructor(firstRunSection: FirstRunSection, title: String?) : this(TocSection().apply {
        remoteid = firstRunSection.remoteid ?: ""
        this.title = title
        feedType = firstRunSection.feedType
        imageUrl = firstRunSection.imageURL
    })

    constructor(config: ConfigSection) : this(TocSection().apply {
        remoteid = config.remoteid?.toString() ?: ""
        title = config.title
        feedType = config.feedType
        imageUrl = config.imageURL
    })

    val title: String?
        get() = meta.title

    val boardId: String?
        get() = meta.boardId

    /** Set for a board just made, so its editor pre-chooses the suggested topics once. */
    var isNewBoard: Boolean = false

    fun isBoard(): Boolean = meta.feedType == FEED_TYPE_BOARD

    fun isBoardLocked(): Boolean = meta.isLocked

    fun isMagazine(): Boolean = meta.feedType == FEED_TYPE_MAGAZINE

    fun isPinned(): Boolean = meta.pinned

    /** The key of the section's follow recommendations: the section itself. */
    fun getRecommendationKey(): String? = meta.remoteid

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

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_BOARD = "board"
        const val FEED_TYPE_MAGAZINE = "magazine"
    }
}
