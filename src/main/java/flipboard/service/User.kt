package flipboard.service

import flipboard.toolbox.events.MessageBus

/** The signed-in user ("0" when anonymous) with the accounts the user holds. */
class User {
    var uid: String = "0"
    var session: String? = null
    var accounts: MutableMap<String, Account> = LinkedHashMap()

    fun isAnonymous(): Boolean = uid == "0"

    fun getAccount(service: String): Account? = accounts[service]

    /** The sections the user follows. */
    @Transient
    var sections: MutableList<Section> = ArrayList()

    fun findSection(remoteid: String): Section? = sections.firstOrNull { it.hasId(remoteid) }

    /** The user's section with [id] among the favourites, or null. */
    fun findSectionById(id: String): Section? = flipboard.io.FavoritesManager.findSection(id)

    /** Where the user's feedback on items (show less, mute) is posted. */
    @Transient
    val eventBus = MessageBus<AccountStore.FeedbackEvent, AccountStore.FeedbackType>()

    /** The read-later service the user has linked, if any. */
    fun readLaterService(): Account? = accounts.values.firstOrNull { it.isReadLaterService() }

    /** The answer to the rate-me card ("yes" or "no"). */
    var rateState: String? = null

    /** The remote ids of the sections the user follows. */
    var followedSections: MutableSet<String> = LinkedHashSet()

    /** The one Section object of [link] for this user. */
    fun getSection(link: flipboard.model.FeedSectionLink): Section =
        findSection(link.remoteid) ?: Section(flipboard.model.TocSection(link.remoteid, link.title).apply {
            feedType = link.feedType
            imageUrl = link.imageURL
            description = link.description
        }).also { sections.add(it) }

    fun isFollowing(section: Section): Boolean = followedSections.contains(section.remoteId)
}
