package flipboard.model

/** An item of a section's feed. */
class FeedItem {
    var id: String? = null
    var type: String? = null
    var title: String? = null
    var image: Image? = null
    var commentCount: Int = 0
}
