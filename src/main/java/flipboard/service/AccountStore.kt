package flipboard.service

/** The current user's accounts. */
class AccountStore(private val manager: FlipboardManager) {

    fun hasAccount(): Boolean = manager.currentUser.getAccount("flipboard") != null
}
