package flipboard.model.flapresponse

import flipboard.model.FeedItem
import flipboard.model.TocSection

/** One page of a section's feed: its items, the key of the next page and whether it is the last. */
class FeedResponse {
    var success = false
    var items: List<FeedItem>? = null
    var pageKey: String? = null
    var eof = false
    var section: TocSection? = null
    /** The ads for the page, each with the position it takes among the items. */
    var ads: List<flipboard.model.Ad>? = null
    /** The groups shown beside the feed, on its first page. */
    var sidebarGroups: List<flipboard.model.SidebarGroup>? = null
}
