package flipboard.model

/** A topic a board can hold, as the board editor's topic cloud shows it. */
class TopicInfo {
    var remoteid: String? = null
    var title: String? = null
    var feedType: String? = null
    /** Suggested for a new board: chosen before the user taps anything. */
    var preselect: Boolean = false
    /** Opens the search instead of being chosen. */
    var quasiTopic: Boolean = false
    @Transient
    var isSelected: Boolean = false

    fun isQuasiTopic(): Boolean = quasiTopic

    /** The same topic is the same remote id, whichever answer it came from. */
    override fun equals(other: Any?): Boolean =
        other is TopicInfo && (if (remoteid != null) remoteid == other.remoteid else this === other)

    override fun hashCode(): Int = remoteid?.hashCode() ?: System.identityHashCode(this)
}
