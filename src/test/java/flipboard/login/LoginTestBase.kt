/*
 * Shared base for Robolectric login tests: each test gets a fresh server replacement from
 * TestServer before it runs, and it is stopped afterwards. Subclasses drive activities through the
 * helpers here. start and startNext build an activity through its lifecycle, click and type change
 * a view and then drain the main looper, and waitFor keeps draining it while answers arrive on
 * other threads. signIn creates an account on that server and installs the matching User in
 * FlipboardManager, so it needs startServer to have set server first.
 */
package flipboard.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ViewFlipper
import flipboard.TestServer
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.server.ApiServer
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
abstract class LoginTestBase {
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = TestServer.start()
    }

    @After
    fun stopServer() {
        server.stop()
        // Sets the network state back to connected after every test, including tests that switched
        // it offline; the first argument is true here, where tests pass false to go offline.
        NetworkManager.updateConnectionState(true, false, false)
    }

    /** Runs the main looper until [done] holds, while server answers come in; [tick] moves its clock (animations). */
    fun waitFor(what: String, tick: Long = 0, done: () -> Boolean) {
        // Real-time limit of 20 seconds. Each pass idles the looper for tick ms and then sleeps 20
        // ms so server threads can answer. With tick 0 only tasks already due run; with tick 16
        // the looper clock moves 16 ms per pass.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick))
            Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible; when an intent is
     * given, the activity's getIntent() returns it.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

    /** The activity [from] started last, started as the system would. */
    /** The intent of the activity started last (the ones before it are dropped). */
    fun lastStarted(from: Activity): Intent {
        // Idles first so that starts posted to the looper are recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        val last = shadowOf(from).nextStartedActivity ?: error("nothing started")
        // Drains the rest of the queue so that a later call sees only activities started after
        // this one.
        while (shadowOf(from).nextStartedActivity != null) continue
        return last
    }

    fun startNext(from: Activity): Activity {
        val next = lastStarted(from)
        // The intent must name an explicit component, or the !! throws. The class is loaded by
        // that name and built with the same intent, so its extras carry over.
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    fun click(activity: Activity, id: Int) {
        // performClick returns false when no listener is set, and that fails the check. Idling
        // afterwards runs the work the listener posted.
        check(activity.view<View>(id).performClick()) { "no click listener" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.view<EditText>(id).setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun page(activity: Activity) = activity.view<ViewFlipper>(R.id.account_login_viewflipper).displayedChild

    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogTitle(): String? = latestDialog()?.let { shadowOf(it).title?.toString() }

    /** Makes an account on the server and signs this device in to it. */
    fun signIn(email: String, password: String = "secret1", username: String? = null): User {
        // The display name is always "Ann". username goes both on the server record and into the
        // flipboard account's screenname, and it may be null.
        val record = server.accounts.create(email, password, "Ann")
        record.username = username
        val user = User().apply {
            uid = record.uid
            session = server.accounts.openSession(record)
            accounts["flipboard"] = Account().apply { name = record.name; profile.screenname = username }
        }
        FlipboardManager.instance.setUser(user)
        return user
    }
}

/**
 * Throws if the id is not found. V is not checked against the view's real class, so a wrong type
 * fails only where the result is used.
 */
fun <V : View> Activity.view(id: Int): V = findViewById<V>(id)!!
