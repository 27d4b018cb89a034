package flipboard.service

import flipboard.model.FeedItem
import flipboard.toolbox.events.MessageBus

/** The current user's accounts. */
class AccountStore(private val manager: FlipboardManager) {

    fun hasAccount(): Boolean = manager.currentUser.getAccount("flipboard") != null

    /** The user's feedback on an item, posted on the user's event bus. */
    class FeedbackEvent(val type: FeedbackType, val item: FeedItem) : MessageBus.Message<FeedbackType>(type)

    enum class FeedbackType { DISINTEREST, OFF_TOPIC, MUTED_ITEM }

    companion object {
        /** Read later is offered once the user has linked a read-later service. */
        @JvmStatic
        fun isReadLaterEnabled(): Boolean = FlipboardManager.instance.currentUser.readLaterService() != null
    }
}
