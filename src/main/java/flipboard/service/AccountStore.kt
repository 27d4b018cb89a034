package flipboard.service

import flipboard.json.JsonParser
import flipboard.model.TocSection

/** The current user's accounts. */
class AccountStore(private val manager: FlipboardManager) {

    // An account counts once first launch is done: a sign-in on the first-launch cover returns
    // to a store with no account, and the cover then finishes first launch.
    fun hasAccount(): Boolean = manager.isFirstLaunchDone() && manager.currentUser.getAccount("flipboard") != null

    /** The user's sections, kept in the preference store. */
    @JvmField
    val sections: MutableList<Section> = manager.prefs.getString(PREF_SECTIONS, null)
        .let { if (it == null) emptyArray() else JsonParser.fromJson(it, Array<TocSection>::class.java) }
        .mapTo(ArrayList()) { Section(it) }

    /**
     * Adds [section] unless the user has it. The list is saved with the last of a batch
     * ([isLast]); [onAdded] runs after that.
     */
    fun addSection(section: Section, subscribe: Boolean, isLast: Boolean, navFrom: String?, onAdded: Runnable?) {
        if (sections.none { it.meta.remoteid == section.meta.remoteid }) sections.add(section)
        if (isLast) {
            manager.prefs.edit().putString(PREF_SECTIONS, JsonParser.toJson(sections.map { it.meta })).apply()
            onAdded?.run()
        }
    }

    companion object {
        const val PREF_SECTIONS = "account_sections"
    }
}
