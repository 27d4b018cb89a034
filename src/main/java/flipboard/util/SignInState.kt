package flipboard.util

/** How the last sign-in went: to an existing or a new account, and by which method. */
object SignInState {
    @JvmStatic
    var isExistingUser = false

    @JvmStatic
    var signInMethodName: String? = null
}
