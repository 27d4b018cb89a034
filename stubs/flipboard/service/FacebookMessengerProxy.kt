package flipboard.service

import flipboard.model.FeedItem

/**
 * Stand-in for the Facebook Messenger share path: the Messenger platform can't be had here, so the
 * proxy reports itself inactive and the menu shares through the system share sheet instead.
 */
object FacebookMessengerProxy {
    @JvmStatic
    val active: Boolean = false

    @JvmStatic
    fun shareItem(section: Section, item: FeedItem) {
        throw IllegalStateException("Facebook Messenger is not active")
    }
}
