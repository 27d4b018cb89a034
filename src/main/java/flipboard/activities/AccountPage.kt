package flipboard.activities

/** The login screen's pages, in the order of the ViewFlipper's children. */
enum class AccountPage(val index: Int, val usageName: String) {
    BUTTONS(0, "login_buttons"),
    EMAIL_INPUT(1, "login_email"),
    DETAILS_INPUT(2, "login_details")
}
