/*
 * Builds one test's world. The JSON becomes the API server's data file, a new account on that
 * server is installed as the signed-in user with an open session, and a FlipboardActivity is built
 * and set up to host views. The helpers work on that activity's window. findText lays out at a
 * fixed 1080 by 1920 and collects visible text views, click presses the single match, and waitFor
 * pumps the main looper between polls. Call stop afterwards to shut the server down.
 */
package flipboard.boards

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.TestServer
import flipboard.activities.FlipboardActivity
import flipboard.server.ApiServer
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The server replacement with [json] as its data file, a signed-in user, and a plain activity. */
class BoardsFixture(json: String) {
    val server: ApiServer
    val activity: FlipboardActivity

    init {
        // The server reads its data from a file; deleteOnExit removes it when the JVM ends, not at
        // stop.
        val data = File.createTempFile("boards", ".json").apply { writeText(json); deleteOnExit() }
        server = TestServer.start(data)
        val record = server.accounts.create("reader@example.org", "secret", "Reader")
        // The user is installed before the activity is built, so the activity starts with this
        // session already in place.
        FlipboardManager.instance.setUser(User().apply { uid = record.uid; session = server.accounts.openSession(record) })
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    }

    /** Runs the main looper until [done] holds (the server answers on other threads). */
    fun waitFor(done: () -> Boolean) {
        // Up to 250 rounds of idling then sleeping 20 ms, about five seconds, before failing with
        // timed out; done is checked after each idle, so work posted back to the main thread has
        // run first.
        repeat(250) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    fun layout(root: View = activity.window.decorView) {
        // Exact specs give every view a size even when nothing has laid out the window yet;
        // positions the tests read are relative to this 1080 by 1920 frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /** The shown views whose text is [text], after a layout pass. */
    fun findText(text: String, root: View = activity.window.decorView): List<TextView> {
        layout(root)
        val found = ArrayList<TextView>()
        fun walk(v: View) {
            // Returning here skips the whole subtree, so text inside a hidden or gone parent is
            // never found.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.toString() == text) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    /**
     * single() fails when the text matches no view or more than one.
     */
    fun click(text: String) = findText(text).single().performClick()

    fun stop() = server.stop()
}
