package flipboard.service

import flipboard.io.SectionCache
import flipboard.model.Ad
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.TocSection
import flipboard.toolbox.events.EventChannel
import flipboard.toolbox.events.NoopSubscriber
import flipboard.util.NativeAdHelper
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log2

/**
 * A section (a topic, a magazine, a board, a source): its metadata [meta] and the items fetched from
 * the server's feed endpoint, page by page. Fetches report on [eventBus]; changes to the section
 * are posted on [messageBus].
 */
class Section(var meta: TocSection) {

    constructor(remoteid: String, title: String?) : this(TocSection(remoteid, title))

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

    var items: List<FeedItem> = emptyList()
    /** The key of the next page; null before the first fetch. */
    var pageKey: String? = null
        private set
    /** True once the last page has been fetched. */
    var eof = false
        private set
    var isFetching = false
        private set
    var isFavorite = false
    var isNewBoard = false
    /** The board id follows [meta], which a fetch replaces. */
    val boardId: String? get() = meta.boardId
    var adId = 0
    var adType: String? = null
    var referringSectionId: String? = null
    var sidebarGroups: List<flipboard.model.SidebarGroup>? = null
    @JvmField
    var adMetricValues: Ad.MetricValues? = null

    val eventBus = EventChannel<FetchEvent>()

    val remoteId: String get() = meta.remoteid

    fun title(): String? = meta.title

    val title: String?
        get() = meta.title

    /** The first item with an image, shown when no titled post can make the cover. */
    val coverItem: FeedItem? get() = items.firstOrNull { it.hasImage() }

    private val allItems: List<FeedItem> get() = items.flatMap { if (it.isGroup) it.items ?: emptyList() else listOf(it) }

    val sourceNames: List<String> get() = allItems.mapNotNull { it.sourceDomain }
    val authorNames: List<String> get() = allItems.mapNotNull { it.authorDisplayName }
    val publisherNames: List<String> get() = allItems.mapNotNull { it.publisher }

    fun isBoard(): Boolean = meta.feedType == FEED_TYPE_BOARD
    fun isBoardLocked(): Boolean = meta.boardLocked
    fun isMagazine(): Boolean = meta.feedType == FEED_TYPE_MAGAZINE
    fun isPinned(): Boolean = meta.pinned
    fun hasId(id: String?): Boolean = id != null && id == meta.remoteid
    fun isSameSection(other: Section): Boolean = hasId(other.meta.remoteid)

    /**
     * Fetches the first page (or, with [loadMore], the next one) from the server. A first-page
     * fetch replaces the items; a load-more appends them; the items are kept in SectionCache, which
     * gives a section its items before its first fetch ends. Started, then Finished or Failed, are
     * posted on [eventBus] on the main thread.
     */
    @JvmOverloads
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

    fun fetch(loadMore: Boolean = false) {
        if (isFetching || (loadMore && eof)) return
        isFetching = true
        if (items.isEmpty()) restoreFromCache()
        eventBus.emit(FetchEvent.Started(loadMore))
        FlapClient.client.getFeed(meta.remoteid, if (loadMore) pageKey else null)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ response ->
                    val page = response.items ?: emptyList()
                    items = if (loadMore) items + page else page
                    pageKey = response.pageKey
                    eof = response.eof
                    response.section?.let { if (it.remoteid == meta.remoteid) meta = it }
                    isFetching = false
                    SectionCache.saveItemsToDisk(this)
                    SectionCache.saveMetaToDisk(this)
                    response.sidebarGroups?.let { sidebarGroups = it; SectionCache.saveSidebarToDisk(this) }
                    eventBus.emit(FetchEvent.Finished(loadMore))
                    val withAds = items.toMutableList()
                    placeAds(response.ads, withAds) {
                        items = withAds.toList()
                        eventBus.emit(FetchEvent.Finished(loadMore))
                    }
                }, { error ->
                    log.warning("fetch of ${meta.remoteid} failed: $error")
                    isFetching = false
                    eventBus.emit(FetchEvent.Failed(loadMore, error))
                })
    }

    /** The items, meta and sidebar groups SectionCache kept from the last fetch, for a section not fetched yet. */
    private fun restoreFromCache() {
        items = SectionCache.loadItems(this)
        (SectionCache.metaPersister.get(meta.remoteid, TocSection::class.java) as TocSection?)?.let { meta = it }
        SectionCache.observeSidebar(this).subscribe { if (sidebarGroups == null) sidebarGroups = it }
    }

    /** Posts [Message.Changed] for this section. */
    fun notifyChanged() {
        messageBus.emit(Message.Changed(Target(meta.remoteid)))
    }

    override fun toString(): String = "Section(${meta.remoteid})"

    /** A section a message is for. */
    class Target(val remoteid: String) {
        fun matches(section: Section): Boolean = section.hasId(remoteid)
    }

    sealed class Message(val target: Target) {
        class Changed(target: Target) : Message(target)
    }

    sealed class FetchEvent(val isLoadMore: Boolean) {
        class Started(isLoadMore: Boolean) : FetchEvent(isLoadMore)
        class Finished(isLoadMore: Boolean) : FetchEvent(isLoadMore)
        class Failed(isLoadMore: Boolean, val error: Throwable) : FetchEvent(isLoadMore)
    }

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_BOARD = "board"
        const val FEED_TYPE_MAGAZINE = "magazine"

        @JvmStatic
        val messageBus = EventChannel<Message>()

        private val log = Log2.getLogger("section")
    }
}
