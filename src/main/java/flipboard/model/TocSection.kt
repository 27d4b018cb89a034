package flipboard.model

/** A section's description: its id and what shows it. */
class TocSection {
    var remoteid: String = ""
    var title: String? = null
    var imageUrl: String? = null
    var feedType: String? = null
}
