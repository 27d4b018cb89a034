package flipboard.model

/** A group of items shown beside a section's feed. */
class SidebarGroup {
    var title: String? = null
    var items: List<FeedItem>? = null
}
