package flipboard.service

import flipboard.model.UserState
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.model.FeedItem
import flipboard.toolbox.events.MessageBus

/** The current user's accounts. */
class AccountStore(private val manager: FlipboardManager) {

    fun hasAccount(): Boolean = manager.currentUser.getAccount("flipboard") != null

    /** The user's sections. */
    @JvmField
    val sections: MutableList<Section> = ArrayList()

    /** The user's push notification settings as last sent, or null when none were. */
    private var pushSettings: Map<String, Boolean>? = null

    private var userState = UserState()

    fun isAnonymous(): Boolean = manager.currentUser.isAnonymous()

    fun getAccount(serviceId: String): Account? = manager.currentUser.getAccount(serviceId)

    fun getUserState(): UserState = userState

    fun getPushSettings(): Map<String, Boolean>? = pushSettings

    /** Keeps [settings] and sends them to the server. */
    fun setPushSettings(settings: Map<String, Boolean>) {
        pushSettings = HashMap(settings)
        FlapClient.client.updatePushSettings(settings).subscribeOnIo().subscribe(NoopSubscriber())
    }

    /** Forgets the signed-out user's state. */
    fun clear() {
        sections.clear()
        pushSettings = null
        userState = UserState()
    }

    /** The user's feedback on an item, posted on the user's event bus. */
    class FeedbackEvent(val type: FeedbackType, val item: FeedItem) : MessageBus.Message<FeedbackType>(type)

    enum class FeedbackType { DISINTEREST, OFF_TOPIC, MUTED_ITEM }

    companion object {
        /** Read later is offered once the user has linked a read-later service. */
        @JvmStatic
        fun isReadLaterEnabled(): Boolean = FlipboardManager.instance.currentUser.readLaterService() != null
    }
}
