package flipboard.model

/** A section's metadata as the server lists it. */
class TocSection {
    var remoteid: String = ""
    var title: String? = null
    var rootTopic: String? = null
    /** The username of the magazine's owner, for a magazine. */
    var authorUsername: String? = null
}
