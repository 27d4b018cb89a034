package flipboard.model

/** One item of a section's feed; a group holds sub-items. */
class FeedItem {
    var id: String? = null
    var type: String? = null
    var title: String? = null
    var image: Image? = null
    var commentCount: Int = 0
    var items: List<FeedItem>? = null
    var sourceURL: String? = null

    val isGroup: Boolean
        get() = type == "group"
}
