package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection

/** A section: its metadata, its items and the user's relation to it. */
class Section(@JvmField var meta: TocSection) {
    var isFavorite = false
    var items: List<FeedItem> = emptyList()
    var sidebarGroups: List<SidebarGroup>? = null
    var adId = 0
    var adType: String? = null
    var referringSectionId: String? = null

    fun title(): String = meta.title ?: ""

    fun hasId(id: String): Boolean = meta.remoteid == id

    fun isSameSection(other: Section): Boolean = other.meta.remoteid == meta.remoteid
}
