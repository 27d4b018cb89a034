/*
 * Robolectric tests built on LoginTestBase check the rules behind the account screens: email and
 * password checks on sign-up, refusal of an email the server already holds, the username field's
 * helper text and validity, when pending account details resume, the cover button's label and
 * target, and how service sign-in errors are reported. Screens are opened through the
 * create-account prompt or started directly. They are driven with the base class's type, click,
 * page, waitFor and dialog helpers. Preference changes are committed to the shared prefs before
 * the screen that reads them is started.
 */
package flipboard.login

import android.accounts.AccountManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.MainActivity
import flipboard.app.R
import flipboard.config.experiments.AppConfig
import flipboard.gui.FLEditText
import flipboard.gui.UsernameEditText
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.util.AccountLoginPrompt
import flipboard.util.GooglePlusSignInClient
import flipboard.util.GooglePlusSignInClientFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 5: the rules the account jobs rest on. */
class AccountRulesTest : LoginTestBase() {

    /**
     * A getter, so each use reads the prefs of the current FlipboardManager instance.
     */
    private val prefs get() = FlipboardManager.instance.prefs

    /** The sign-up screen as the create-account prompt opens it, without the continue flow. */
    private fun signUpScreen(): AccountLoginActivity {
        // commit writes at once, so the flag is in place before the prompt reads it.
        prefs.edit().putBoolean(AppConfig.PREF_CONTINUE_FLOW, false).commit()
        val host = start(MainActivity::class.java)
        AccountLoginPrompt.showCreateAccountPrompt(host, "test")
        latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The activity is built from the intent the host just started, so it gets the prompt's
        // extras.
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, lastStarted(host)).setup().get()
        click(login, R.id.account_login_email_button)
        return login
    }

    @Test
    fun emailAndPasswordValidators() {
        val login = signUpScreen()
        val next = login.view<View>(R.id.account_login_email_next_button)
        val email = login.view<FLEditText>(R.id.account_login_username_or_email)
        type(login, R.id.account_login_username_or_email, "x")
        type(login, R.id.account_login_username_or_email, "")
        // Clearing a typed email shows the Required error.
        assertEquals("Required", email.error.toString())
        type(login, R.id.account_login_username_or_email, "not-an-email")
        type(login, R.id.account_login_password, "secret1")
        // An invalid email keeps Next disabled even when the password is acceptable.
        assertFalse(next.isEnabled)
        type(login, R.id.account_login_username_or_email, "ann@example.com")
        assertTrue(next.isEnabled)
        type(login, R.id.account_login_password, "abc12")
        // The five-character abc12 is refused while the seven-character secret1 passes.
        assertFalse(next.isEnabled)
        type(login, R.id.account_login_password, "      ")
        // Six spaces are refused, so a password is not accepted on its length alone.
        assertFalse(next.isEnabled)
    }

    @Test
    fun existingEmailIsRefusedOnSignUp() {
        server.accounts.create("ann@example.com", "secret1", "Ann")
        val login = signUpScreen()
        type(login, R.id.account_login_username_or_email, "ann@example.com")
        type(login, R.id.account_login_password, "secret12")
        click(login, R.id.account_login_email_next_button)
        waitFor("alert") { dialogTitle() == "Could not create account" }
        assertEquals("An account with this email address already exists", shadowOf(latestDialog()).message.toString())
        // After the refusal the screen stays on the email page.
        assertEquals(1, page(login))
    }

    @Test
    fun usernameStates() {
        // The signed-in user already owns me_myself, which the username field reports as the
        // current name.
        signIn("me@example.com", username = "me_myself")
        // Another account holds taken1, so the server check rejects that name.
        server.accounts.create("taken@example.com", "secret1", "T").username = "taken1"
        // With a signed-in user this flag reopens the details page.
        prefs.edit().putBoolean(AccountLoginActivity.pendingAccountDetailsKey, true).commit()
        val login = start(AccountLoginActivity::class.java)
        val username = login.view<UsernameEditText>(R.id.account_login_username)
        // Each entry pairs typed text with expected helper text. Only the Optional and
        // current-username states count as valid: 16 characters is too long, a space is not
        // allowed, and a free name is invalid until its check ends.
        val states = listOf("" to "Optional", "me_myself" to "Your current username", "a".repeat(16) to "Too long",
            "bad name" to "Only letters, numbers and underscores", "free_1" to "Checking…")
        for ((text, state) in states) {
            type(login, R.id.account_login_username, text)
            assertEquals(text, state, username.helperText)
            assertEquals(text, state != "Checking…" && state != "Too long" && !state.startsWith("Only"), username.isValid())
        }
        // The server check turns Checking… into Available asynchronously.
        waitFor("free name") { username.helperText == "Available" }
        assertTrue(username.isValid())
        type(login, R.id.account_login_username, "taken1")
        waitFor("taken name") { username.helperText == "Already taken" }
        assertFalse(username.isValid())
        type(login, R.id.account_login_full_name, "Me")
        // A taken username keeps Next disabled even though a full name is present.
        assertFalse(login.view<View>(R.id.account_login_details_next_button).isEnabled)
        type(login, R.id.account_login_full_name, "a".repeat(51))
        type(login, R.id.account_login_username, "")
        // An empty username is valid, so the disabled button here comes from the 51-character
        // name.
        assertFalse(login.view<View>(R.id.account_login_details_next_button).isEnabled)
    }

    @Test
    fun pendingDetailsResumeOnlyForSignedInUser() {
        prefs.edit().putBoolean(AccountLoginActivity.pendingAccountDetailsKey, true).commit()
        // The flag alone, with the anonymous user, opens the first page.
        assertEquals(0, page(start(AccountLoginActivity::class.java)))
        signIn("me@example.com")
        val login = start(AccountLoginActivity::class.java)
        assertEquals(2, page(login))
    }

    @Test
    fun coverButtonLabelFollowsState() {
        // Starts a new cover on each call, so the label reflects the prefs at that moment.
        fun cover() = start(FirstLaunchCoverActivity::class.java)
        assertEquals("Continue", cover().view<TextView>(R.id.first_launch_cover_continue).text.toString())
        prefs.edit().putBoolean(AppConfig.PREF_GET_STARTED, true).commit()
        val getStarted = cover()
        assertEquals("Get started", getStarted.view<TextView>(R.id.first_launch_cover_continue).text.toString())
        // In the get-started state the sign-in link is hidden.
        assertEquals(View.GONE, getStarted.view<View>(R.id.first_launch_cover_sign_in).visibility)
        click(getStarted, R.id.first_launch_cover_continue)
        assertEquals(MainActivity::class.java.name, lastStarted(getStarted).component!!.className)
        prefs.edit().putBoolean(AccountLoginActivity.pendingAccountDetailsKey, true).commit()
        val pending = cover()
        assertEquals("Finish account setup", pending.view<TextView>(R.id.first_launch_cover_continue).text.toString())
        click(pending, R.id.first_launch_cover_continue)
        // With details pending, the button starts the login for a result with request code 1338.
        assertEquals(1338, shadowOf(pending).nextStartedActivityForResult.requestCode)
        // Signed in and past first launch, Continue opens the login, whose success restarts at launch.
        signIn("ann@example.com")
        // After this, LaunchActivity goes to MainActivity instead of the cover.
        FlipboardManager.instance.onSignInComplete()
        prefs.edit().putBoolean(AccountLoginActivity.pendingAccountDetailsKey, false).commit()
        val signedIn = cover()
        click(signedIn, R.id.first_launch_cover_continue)
        // Sends RESULT_OK back for the login the button started.
        shadowOf(signedIn).receiveResult(shadowOf(signedIn).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent())
        assertEquals(LaunchActivity::class.java.name, lastStarted(signedIn).component!!.className)
    }

    @Test
    fun serviceSignInOfflineShowsOfflineMessage() {
        // A device account of type com.google is present, so sign-in starts without an account
        // chooser.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(android.accounts.Account("ann@gmail.com", "com.google"))
        val login = start(AccountLoginActivity::class.java)
        // Goes offline after the screen is up and before the sign-in click.
        NetworkManager.updateConnectionState(false, false, false)
        click(login, R.id.account_login_google_button)
        waitFor("error dialog") { dialogTitle() == "Sign-in failed" }
        assertEquals("You are offline. Connect to the internet and try again.", shadowOf(latestDialog()).message.toString())
        // The failed attempt leaves the user anonymous.
        assertTrue(FlipboardManager.instance.currentUser.isAnonymous())
    }

    @Test
    fun googleConnectionWithNoResolutionReportsAnError() {
        val login = start(AccountLoginActivity::class.java)
        val errors = ArrayList<String>()
        // The factory's call binds the client to the login activity, and its callback collects
        // error messages.
        val client = GooglePlusSignInClientFactory(GooglePlusSignInClient.AUTH_SCOPE_GOOGLE_PLUS_PROFILE_PLUS_YOUTUBE, object : GooglePlusSignInClient.SignInCallback {
            override fun onTokenReceived(authScopeType: Int, token: String) {}
            override fun onTokenError(message: String) { errors.add(message) }
        }).call(login)
        // SERVICE_MISSING with a null PendingIntent has no resolution, so the client reports
        // exactly one error instead of starting one.
        client.onConnectionFailed(ConnectionResult(ConnectionResult.SERVICE_MISSING, null))
        assertEquals(listOf(login.getString(R.string.google_sign_in_plus_client_connect_error)), errors)
    }
}
