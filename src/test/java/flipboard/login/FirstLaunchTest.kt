/*
 * Robolectric tests follow the first run from LaunchActivity through the cover to the login screen
 * and back. They cover launch routing, the cover's content and the restart after sign-up,
 * first-run sections that survive a late home fetch, the reminder alarm and notification, referral
 * links, email sign-up and sign-in, device-account sign-in, the create-account prompt and back
 * navigation. Each step is driven by hand: activities are started directly or rebuilt from the
 * intents the previous screen recorded in its shadow, and results are returned with receiveResult.
 * The test server's account store is then read to check what the screens sent.
 */
package flipboard.login

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import flipboard.TestServer
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.MainActivity
import flipboard.app.R
import flipboard.gui.UsernameEditText
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.ReferredHandler
import flipboard.util.AccountLoginPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 5: the first-launch cover and the account screens, from the app's start. */
class FirstLaunchTest : LoginTestBase() {

    private val prefs get() = FlipboardManager.instance.prefs

    /**
     * LaunchActivity starts the cover for a user who has not finished the first launch, and
     * startNext follows that intent; the cast fails if launch goes anywhere else.
     */
    private fun cover() = startNext(start(LaunchActivity::class.java)) as FirstLaunchCoverActivity

    /** Opens the login screen from the cover's sign-in link, as the cover starts it. */
    private fun loginFrom(cover: Activity): AccountLoginActivity {
        click(cover, R.id.first_launch_cover_sign_in)
        // peek leaves the intent queued, so a later nextStartedActivityForResult on the cover
        // still finds it when a test returns the login's result.
        val started = shadowOf(cover).peekNextStartedActivityForResult()
        // The cover starts the login with request code 1338, and its result has to come back under
        // that code.
        assertEquals(1338, started.requestCode)
        return Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
    }

    private fun finishedResult(login: Activity): Intent? {
        // Waits with the longer limit of 10, then requires the login to have ended with RESULT_OK.
        waitFor("login to finish", 10) { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        return shadowOf(login).resultIntent
    }

    private fun emailStep(login: Activity, email: String) {
        click(login, R.id.account_login_email_button)
        // The email button moves to page 1.
        assertEquals(1, page(login))
        type(login, R.id.account_login_username_or_email, email)
        click(login, R.id.account_login_email_next_button)
        // Polls because the password field does not appear at once after Next.
        waitFor("password step") { login.view<View>(R.id.account_login_password).visibility == View.VISIBLE }
    }

    @Test
    fun launchSendsNewUserToCoverAndDoneUserHome() {
        assertEquals(FirstLaunchCoverActivity::class.java.name, shadowOf(start(LaunchActivity::class.java)).nextStartedActivity.component!!.className)
        FlipboardManager.instance.onSignInComplete()
        // Once sign-in is complete, launch skips the cover and goes to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(start(LaunchActivity::class.java)).nextStartedActivity.component!!.className)
    }

    @Test
    fun coverShowsAndNewAccountRestartsAtLaunch() {
        val cover = cover()
        assertTrue(cover.view<TextView>(R.id.first_launch_cover_tagline).text.startsWith("NEWS READER\nNEWS FOR"))
        assertEquals(View.VISIBLE, cover.view<View>(R.id.first_launch_cover_sign_in).visibility)
        // Showing the cover once sets the view count to 1.
        assertEquals(1, prefs.getInt("app_view_count", 0))
        // The user is signed in first, so the result below is handled as coming from a new
        // account.
        signIn("new@example.com")
        click(cover, R.id.first_launch_cover_sign_in)
        val started = shadowOf(cover).nextStartedActivityForResult
        assertTrue(started.intent.getBooleanExtra("extra_is_login", false))
        shadowOf(cover).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", false))
        val restart = lastStarted(cover)
        assertEquals(LaunchActivity::class.java.name, restart.component!!.className)
        // The restart clears the task, so earlier screens do not stay on the back stack.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(FlipboardManager.instance.isFirstLaunchDone())
        assertEquals(2, prefs.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 0))
        // A new account receives these three first-run sections, in this order.
        assertEquals(listOf("Technology", "Cooking", "Design"), FlipboardManager.instance.accountStore.sections.map { it.meta.title })
    }

    @Test
    fun homeKeepsAllFirstRunSectionsWhenItsFirstFetchAnswersLast() {
        signIn("new@example.com")
        // Keeps the original handler so the wrapper can still return its real answer.
        val list = server.endpoints["/v1/favorites/list"]!!
        val held = java.util.concurrent.atomic.AtomicBoolean()
        val release = java.util.concurrent.CountDownLatch(1)
        // The answer is computed first, and then only the first call, chosen by compareAndSet,
        // waits up to 20 seconds on the latch; later calls pass straight through.
        server.on("/v1/favorites/list") { call -> list.handle(call).also { if (held.compareAndSet(false, true)) release.await(20, java.util.concurrent.TimeUnit.SECONDS) } }
        val home = start(MainActivity::class.java)
        // Waits until home's first fetch has reached the server and is being held.
        waitFor("home's first fetch") { held.get() }
        val cover = start(FirstLaunchCoverActivity::class.java)
        click(cover, R.id.first_launch_cover_sign_in)
        val login = shadowOf(cover).nextStartedActivityForResult.intent
        // Returning a new-account result adds the first-run sections while home's fetch is still
        // held.
        shadowOf(cover).receiveResult(login, Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", false))
        waitFor("first-run sections") { home.sections.size == 3 }
        release.countDown() // home's first fetch now answers with the empty list it asked for first
        // Idles the main looper 50 times, 20 ms apart, so the late answer is handled before the
        // check.
        repeat(50) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The late empty answer must not replace the three sections.
        assertEquals(listOf("Technology", "Cooking", "Design"), home.sections.map { it.title() })
    }

    @Test
    fun leavingCoverSchedulesReminderWhichOpensCover() {
        // A controller is kept so the cover's lifecycle can be stepped.
        val controller = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java).setup()
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertNull(alarms.nextScheduledAlarm)
        // Leaving the cover schedules the reminder alarm.
        controller.pause().stop().destroy()
        assertNotNull(alarms.nextScheduledAlarm)
        val app = RuntimeEnvironment.getApplication()
        // Calling the receiver directly posts exactly one notification.
        FirstLaunchReminderReceiver().onReceive(app, Intent())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, notifications.allNotifications.size)
        // Opening the cover from the reminder extra clears both the notification and the alarm.
        start(FirstLaunchCoverActivity::class.java, Intent(app, FirstLaunchCoverActivity::class.java).putExtra("extra_from_reminder_notification", true))
        assertEquals(0, notifications.allNotifications.size)
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun referralLinkIsLengthenedAndOpened() {
        server.stop()
        val data = File.createTempFile("content", ".json").apply { writeText("""{"shortLinks": {"abc": "https://example.com/story"}}""") }
        // The server restarts with a content file that maps the short link abc to the target URL.
        server = TestServer.start(data)
        // A stored referral URL makes the cover expand the link and open it.
        prefs.edit().putString(ReferredHandler.PREF_REFERRAL_URL, "https://flip.it/abc").commit()
        // The looper clock that measures "in time" may be moved by work of earlier tests in this
        // process; the answer here is in time however far it moved.
        val timeout = ReferredHandler.timeoutMillis
        ReferredHandler.timeoutMillis = Long.MAX_VALUE
        // finally restores the timeout even when waiting fails.
        val cover = try { cover().also { c -> waitFor("referral link") { c.isFinishing } } } finally { ReferredHandler.timeoutMillis = timeout }
        assertEquals("https://example.com/story", lastStarted(cover).dataString)
        // The referral is used up once it has been opened.
        assertFalse(ReferredHandler.instance.hasReferral())
    }

    @Test
    fun signUpWithEmailSavesDetailsAndRestartsSignedIn() {
        val cover = cover()
        val login = loginFrom(cover)
        emailStep(login, "new@example.com")
        type(login, R.id.account_login_password, "secret12")
        click(login, R.id.account_login_email_next_button)
        // Submitting the password creates the server account, moves to the details page and sets
        // the pending-details flag.
        waitFor("details page") { page(login) == 2 }
        assertNotNull(server.accounts.byEmail("new@example.com"))
        assertTrue(prefs.getBoolean("pref_pending_account_details", false))
        val username = login.view<UsernameEditText>(R.id.account_login_username)
        type(login, R.id.account_login_username, "n")
        type(login, R.id.account_login_username, "")
        assertEquals("Optional", username.helperText) // the new account has no username yet
        type(login, R.id.account_login_full_name, "New Person")
        click(login, R.id.account_login_avatar)
        val picker = shadowOf(login).nextStartedActivityForResult
        // Tapping the avatar opens a GET_CONTENT picker.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val avatar = android.net.Uri.fromFile(File.createTempFile("avatar", ".png"))
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(avatar))
        type(login, R.id.account_login_username, "newbie")
        waitFor("username check") { username.helperText == "Available" }
        assertTrue(login.view<View>(R.id.account_login_details_next_button).isEnabled)
        click(login, R.id.account_login_details_next_button)
        // The result marks this as a new account.
        assertFalse(finishedResult(login)!!.getBooleanExtra("logged_into_existing_account", true))
        val record = server.accounts.byEmail("new@example.com")
        assertEquals("newbie", record.username)
        assertEquals("New Person", record.name)
        // The avatar is stored as the string form of the picked Uri.
        assertEquals(avatar.toString(), record.image)
        // Finishing the details clears the pending flag.
        assertFalse(prefs.getBoolean("pref_pending_account_details", true))
        shadowOf(cover).receiveResult(shadowOf(cover).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(login).resultIntent)
        // Two hops: the cover starts LaunchActivity, and LaunchActivity starts MainActivity.
        val home = startNext(startNext(cover))
        assertTrue(home is MainActivity)
        assertEquals(record.uid, FlipboardManager.instance.currentUser.uid)
    }

    @Test
    fun signInWithWrongThenRightPassword() {
        server.accounts.create("ann@example.com", "secret1", "Ann")
        val login = loginFrom(cover())
        emailStep(login, "ann@example.com")
        // The help link appears on the password step.
        assertEquals(View.VISIBLE, login.view<View>(R.id.account_login_help_link).visibility)
        type(login, R.id.account_login_password, "wrong12")
        click(login, R.id.account_login_email_next_button)
        waitFor("error dialog") { dialogTitle() == "Sign-in failed" }
        assertEquals("The password is not correct", shadowOf(latestDialog()).message.toString())
        latestDialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // Fetches the opened help URL with a plain client to check that the server serves the help
        // page.
        val help = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(lastStarted(login).dataString!!).build()).execute()
        assertEquals(200, help.code())
        assertTrue(help.body()!!.string().contains("Account help"))
        type(login, R.id.account_login_password, "secret1")
        click(login, R.id.account_login_email_next_button)
        // The result marks this as an existing account.
        assertTrue(finishedResult(login)!!.getBooleanExtra("logged_into_existing_account", false))
    }

    @Test
    fun googleSignsInThroughDeviceAccountChosenOnResolution() {
        val login = loginFrom(cover())
        // The Facebook button is hidden.
        assertEquals(View.GONE, login.view<View>(R.id.account_login_facebook_button).visibility)
        click(login, R.id.account_login_google_button)
        // With no device account yet, sign-in launches a resolution through an IntentSender with
        // request code 7737.
        waitFor("account chooser") { shadowOf(login).lastIntentSenderRequest != null }
        assertEquals(7737, shadowOf(login).lastIntentSenderRequest.requestCode)
        assertTrue(FlipboardManager.instance.currentUser.isAnonymous())
        shadowOf(AccountManager.get(login)).addAccount(android.accounts.Account("ann@gmail.com", "com.google"))
        // Adds the account first, then returns the result for that request, so sign-in can pick
        // the account up.
        shadowOf(login).callOnActivityResult(7737, Activity.RESULT_OK, null)
        waitFor("details page") { page(login) == 2 }
        assertFalse(FlipboardManager.instance.currentUser.isAnonymous())
        // The full-name field is filled in from the account name.
        assertEquals("ann@gmail.com", login.view<TextView>(R.id.account_login_full_name).text.toString())
        assertEquals(1, server.accounts.serviceUsers.size)
    }

    @Test
    fun createAccountPromptOpensSignUp() {
        val host = start(MainActivity::class.java)
        AccountLoginPrompt.showCreateAccountPrompt(host, "test")
        assertEquals("Account required", dialogTitle())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val next = lastStarted(host)
        assertEquals(AccountLoginActivity::class.java.name, next.component!!.className)
        // extra_is_login is false for sign-up; its default here is true, so a missing extra would
        // fail the check.
        assertFalse(next.getBooleanExtra("extra_is_login", true))
    }

    @Test
    fun backGoesFromEmailPageToButtonsThenSlidesOut() {
        val login = loginFrom(cover())
        click(login, R.id.account_login_email_button)
        // Back from the email page returns to the buttons page without finishing.
        login.onBackPressed()
        assertEquals(0, page(login))
        assertFalse(login.isFinishing)
        login.onBackPressed()
        // A second back finishes the activity after the slide-out.
        waitFor("slide-out", 10) { login.isFinishing }
    }
}
