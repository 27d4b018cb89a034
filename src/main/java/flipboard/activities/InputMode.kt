package flipboard.activities

import flipboard.app.R

/** The email page's steps: the address, then the password to sign in or to sign up. */
enum class InputMode(val headerTextResId: Int, val subheaderTextResId: Int, val buttonTextResId: Int) {
    INPUT_EMAIL(R.string.account_login_email_header, R.string.account_login_email_subheader, R.string.continue_button),
    INPUT_PASSWORD_LOGIN(R.string.account_login_password_login_header, R.string.account_login_password_login_subheader, R.string.first_launch_cover_page_sign_in),
    INPUT_PASSWORD_SIGNUP(R.string.account_login_password_signup_header, R.string.account_login_password_signup_subheader, R.string.create_account)
}
