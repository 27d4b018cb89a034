package flipboard.model

/** A link from an item to a section, such as one of its topics. */
class FeedSectionLink {
    @JvmField
    var title: String = ""
    @JvmField
    var remoteid: String = ""
}
