package flipboard.service

import flipboard.model.ConfigSection
import flipboard.model.TocSection

/** A section (a board, a magazine, a topic, a profile ...) with its metadata. */
class Section(val meta: TocSection) {

    constructor(config: ConfigSection) : this(TocSection().apply {
        remoteid = config.remoteid?.toString()
        title = config.title
        feedType = config.feedType
        imageURL = config.imageURL
    })

    val title: String?
        get() = meta.title

    val boardId: String?
        get() = meta.boardId

    /** Set for a board just made, so its editor pre-chooses the suggested topics once. */
    var isNewBoard: Boolean = false

    fun isBoard(): Boolean = meta.feedType == FEED_TYPE_BOARD

    fun isBoardLocked(): Boolean = meta.isLocked

    fun isMagazine(): Boolean = meta.feedType == FEED_TYPE_MAGAZINE

    fun isPinned(): Boolean = meta.pinned

    /** The key of the section's follow recommendations: the section itself. */
    fun getRecommendationKey(): String? = meta.remoteid

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_BOARD = "board"
        const val FEED_TYPE_MAGAZINE = "magazine"
    }
}
