package flipboard.service

import flipboard.model.UserState
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.subscribeOnIo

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
}
