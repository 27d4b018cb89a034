package flipboard.menu

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.TestServer
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.server.ApiServer
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** A signed-in reader on the server replacement, an activity as the app starts it, and items. */
class MenuFixture {
    val server: ApiServer = TestServer.start(File("src/test/resources/flipboard/menu/content.json"))
    val usage = ArrayList<UsageEvent>()
    val activity: FlipboardActivity
    val uid: String

    init {
        val record = server.accounts.create("reader@example.com", "secret", "Reader")
        record.username = "reader"
        uid = record.uid
        FlipboardManager.instance.setUser(User().apply {
            uid = record.uid
            session = server.accounts.openSession(record)
            accounts["flipboard"] = Account().apply { profile.screenname = "reader" }
        })
        UsageEvent.submitter = { usage.add(it) }
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    }

    fun section(id: String) = Section(JsonParser.fromJson(server.data.getAsJsonObject("sections").get(id).toString(), TocSection::class.java))

    /** An item as the feed sends it, its image served by the server replacement. */
    fun item(id: String, extra: String = ""): FeedItem = JsonParser.fromJson("""{"id": "$id", "type": "post", "title": "Story $id",
        "socialId": "social-$id", "sourceURL": "https://news.example/$id", "authorUsername": "writer",
        "image": {"largeURL": "${server.baseUrl()}/images/$id.png?w=40&h=30"} $extra}""", FeedItem::class.java)

    /** Runs the main looper until [done] holds (server calls answer on other threads). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The action titles of the sheet shown last. */
    fun actions(): List<String> = rows(latestDialog().window!!.decorView).map { it.text.toString() }

    /** Taps the action titled [title] in the sheet shown last. */
    fun tap(title: String) {
        val row = rows(latestDialog().window!!.decorView).first { it.text.toString() == title }
        (row.parent.parent as View).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun rows(view: View): List<TextView> = when {
        view is TextView && view.id == R.id.action_list_item_title -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }
}
