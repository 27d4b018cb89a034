package flipboard.model

/** A section's metadata as the server gives it: its id and what shows it. */
class TocSection {
    var remoteid: String = ""
    var title: String? = null
    var imageUrl: String? = null
    var feedType: String? = null
    var boardId: String? = null
    var isLocked: Boolean = false
    var pinned: Boolean = false
    var rootTopic: String? = null
    /** The username of the magazine's owner, for a magazine. */
    var authorUsername: String? = null
}
