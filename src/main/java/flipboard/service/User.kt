package flipboard.service

/** The signed-in user ("0" when anonymous) with the accounts the user holds. */
class User {
    var uid: String = "0"
    var session: String? = null
    var accounts: MutableMap<String, Account> = LinkedHashMap()

    fun isAnonymous(): Boolean = uid == "0"

    fun getAccount(service: String): Account? = accounts[service]

    /** The answer to the rate-me card ("yes" or "no"). */
    var rateState: String? = null

    /** The remote ids of the sections the user follows. */
    var followedSections: MutableSet<String> = LinkedHashSet()

    @Transient
    private var sections: MutableMap<String, Section>? = null

    /** The one Section object of [link] for this user. */
    fun getSection(link: flipboard.model.FeedSectionLink): Section {
        val known = sections ?: LinkedHashMap<String, Section>().also { sections = it }
        return known.getOrPut(link.remoteid) {
            Section(flipboard.model.TocSection(link.remoteid, link.title).apply {
                feedType = link.feedType
                imageUrl = link.imageURL
                description = link.description
            })
        }
    }

    fun isFollowing(section: Section): Boolean = followedSections.contains(section.remoteId)
}
