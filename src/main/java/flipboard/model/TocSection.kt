package flipboard.model

/** A section's metadata as the server gives it. */
class TocSection {
    var remoteid: String? = null
    var title: String? = null
    var feedType: String? = null
    var imageURL: String? = null
}
