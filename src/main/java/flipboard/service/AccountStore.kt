package flipboard.service

import flipboard.model.UserState
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.observeOnMain
import flipboard.model.FeedItem
import flipboard.toolbox.events.MessageBus
import flipboard.io.FavoritesManager
import flipboard.json.JsonParser
import flipboard.model.TocSection

/** The current user's accounts. */
class AccountStore(private val manager: FlipboardManager) {

    fun hasAccount(): Boolean = manager.currentUser.getAccount("flipboard") != null

    /** The user's sections, kept in the preference store. */
    @JvmField
    val sections: MutableList<Section> = manager.prefs.getString(PREF_SECTIONS, null)
        .let { if (it == null) emptyArray() else JsonParser.fromJson(it, Array<TocSection>::class.java) }
        .mapTo(ArrayList()) { Section(it) }

    private val toSubscribe = ArrayList<Section>()

    /**
     * Adds [section] unless the user has it; a [subscribe]d one also becomes one of the user's
     * favourites on the server. The list is saved and the favourites are sent, one after the
     * other, with the last of a batch ([isLast]); [onAdded] runs after that.
     */
    fun addSection(section: Section, subscribe: Boolean, isLast: Boolean, navFrom: String?, onAdded: Runnable?) {
        if (sections.none { it.meta.remoteid == section.meta.remoteid }) sections.add(section)
        if (subscribe) toSubscribe.add(section)
        if (isLast) {
            manager.prefs.edit().putString(PREF_SECTIONS, JsonParser.toJson(sections.map { it.meta })).apply()
            val batch = ArrayList(toSubscribe)
            toSubscribe.clear()
            rx.Observable.from(batch).concatMap { FavoritesManager.addFavorite(it, navFrom ?: "") }
                .observeOnMain().doOnTerminate { onAdded?.run() }.subscribe(NoopSubscriber())
        }
    }

    /** The user's push notification settings as last sent, or null when none were. */
    private var pushSettings: Map<String, Boolean>? = null

    private var userState = UserState()

    fun isAnonymous(): Boolean = manager.currentUser.isAnonymous()

    fun getAccount(serviceId: String): Account? = manager.currentUser.getAccount(serviceId)

    fun getUserState(): UserState = userState

    fun getPushSettings(): Map<String, Boolean>? = pushSettings

    /** Reads the user's push notification settings from the server and keeps them. */
    fun loadPushSettings(): rx.Observable<Map<String, Boolean>> = FlapClient.client.getPushSettings().subscribeOnIo()
        .map { answer -> (answer["settings"] as Map<*, *>).entries.associate { (type, on) -> type.toString() to (on == true) } }
        .doOnNext { pushSettings = HashMap(it) }

    /** Keeps [settings] and sends them to the server. */
    fun setPushSettings(settings: Map<String, Boolean>) {
        pushSettings = HashMap(settings)
        FlapClient.client.updatePushSettings(settings).subscribeOnIo().subscribe(NoopSubscriber())
    }

    /** Forgets the signed-out user's state. */
    fun clear() {
        sections.clear()
        manager.prefs.edit().remove(PREF_SECTIONS).apply()
        pushSettings = null
        userState = UserState()
    }

    /** The user's feedback on an item, posted on the user's event bus. */
    class FeedbackEvent(val type: FeedbackType, val item: FeedItem) : MessageBus.Message<FeedbackType>(type)

    enum class FeedbackType { DISINTEREST, OFF_TOPIC, MUTED_ITEM }

    companion object {
        const val PREF_SECTIONS = "account_sections"

        /** Read later is offered once the user has linked a read-later service. */
        @JvmStatic
        fun isReadLaterEnabled(): Boolean = FlipboardManager.instance.currentUser.readLaterService() != null
    }
}
