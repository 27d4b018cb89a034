/*
 * Exercises the item overflow menu that SectionItemMenu builds, and the sheets it leads to,
 * against the server replacement that MenuFixture starts with a signed-in reader. Each test opens
 * the menu for a fixture item in a section from the server's content and taps actions by their
 * title in the latest dialog. It then waits until MenuEndpoints shows the change; MenuEndpoints is
 * the server's record of likes, magazine items, covers, mutes, flags, preferences and read-later
 * saves. Usage events are collected in the fixture's list, so tests also check what was logged.
 * Further tests cover sharing, saving images to Downloads, the storage permission and
 * HttpDownloadCache.
 */
package flipboard.menu

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import flipboard.activities.ReadLaterActivity
import flipboard.app.R
import flipboard.gui.section.SectionItemMenu
import flipboard.server.MenuEndpoints
import flipboard.service.Account
import flipboard.service.AccountStore
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.ServiceRegistry
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.HttpDownloadCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import signin.standin.ServiceSignIn
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private lateinit var f: MenuFixture
    /**
     * A getter, so each read asks MenuEndpoints for the state of the current test's server.
     */
    private val state get() = MenuEndpoints.of(f.server)

    @Before
    fun setUp() {
        f = MenuFixture()
    }

    @After
    fun tearDown() = f.server.stop()

    /**
     * Builds a new menu on each call, so its titles follow the item's current state; for example,
     * Unlike appears after a like.
     */
    private fun open(section: String, item: flipboard.model.FeedItem) =
            SectionItemMenu(f.activity, f.section(section), item, "feed").showOverflowMenu("item_overflow")

    @Test
    fun overflowMenuLikesAndUnlikes() {
        val item = f.item("i1")
        open("mag1", item)
        // The full list, in display order, for an item with an image and a link in the user's
        // magazine mag1.
        assertEquals(listOf("Like", "Show less like this", "Add to magazine", "Share", "View on web", "Save image", "Report",
                "Remove from magazine", "Promote to cover", "Mute this source"), f.actions())
        f.tap("Like")
        // Likes are keyed by the item's socialId, which the fixture builds as "social-" plus the
        // id, and they hold the uids that liked the item.
        f.waitFor { state.likes["social-i1"]?.contains(f.uid) == true }
        open("mag1", item)
        f.tap("Unlike")
        // Unliking empties the entry instead of removing it, and it also updates the local item.
        f.waitFor { state.likes["social-i1"]?.isEmpty() == true }
        assertFalse(item.isLiked)
    }

    @Test
    fun magazineActionsAndMuteChangeTheServersState() {
        val item = f.item("i10")
        open("mag1", item)
        f.tap("Add to magazine")
        // Add to magazine opens a sheet that lists the user's magazines; here there is only one.
        f.waitFor { f.actions() == listOf("Reader's magazine") }
        f.tap("Reader's magazine")
        // The added item is appended after the m1 that mag1 already holds.
        f.waitFor { state.magazineItems["mag1"] == listOf("m1", "i10") }
        open("mag1", item)
        f.tap("Promote to cover")
        f.waitFor { state.covers["mag1"] == "i10" }
        open("mag1", item)
        f.tap("Remove from magazine")
        // Removing the cover item clears the cover as well.
        f.waitFor { state.magazineItems["mag1"] == listOf("m1") && state.covers.isEmpty() }
        open("mag1", item)
        f.tap("Mute this source")
        (f.latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The mute is keyed by the host of the item's sourceURL.
        f.waitFor { state.mutedDomains[f.uid] == setOf("news.example") }
        // Muting also logs show_less with success 1.
        assertEquals(1, f.usage.last { it.event_action == "show_less" }.event_data["success"])
    }

    @Test
    fun removingAnItemOfTheMagazineLeavesItsFeed() {
        // Fetches mag1's feed from the server on each call.
        val feed = { FlapClient.client.getFeed("mag1", null).toBlocking().single().items!! }
        open("mag1", feed().single())
        f.tap("Remove from magazine")
        // The toast signals that the removal has finished.
        f.waitFor { ShadowToast.getTextOfLatestToast() == f.activity.getString(R.string.item_removed) }
        assertEquals(emptyList<String>(), state.magazineItems["mag1"])
        assertTrue(feed().isEmpty())
    }

    @Test
    fun readLaterSignInFromSettingsAddsTheServiceToTheItemMenu() {
        f.waitFor { ServiceRegistry.getReadLaterServices().isNotEmpty() }
        val screen = Robolectric.buildActivity(ReadLaterActivity::class.java).setup()
        // The ListView is the first child of the content view's first child.
        fun list() = screen.get().findViewById<ViewGroup>(android.R.id.content).let { (it.getChildAt(0) as ViewGroup).getChildAt(0) as ListView }
        // With no Pocket account on the device the sign-in is cancelled.
        list().performItemClick(null, 0, 0)
        assertFalse(AccountStore.isReadLaterEnabled())
        // An account of the pocket service's account type lets the second sign-in go through.
        shadowOf(AccountManager.get(f.activity)).addAccount(android.accounts.Account("reader", ServiceSignIn.accountType("pocket")))
        list().performItemClick(null, 0, 0)
        f.waitFor { AccountStore.isReadLaterEnabled() }
        // The server records the service on the reader's account.
        assertEquals(setOf("pocket"), f.server.accounts.byUid[f.uid]!!.services)
        assertEquals("Pocket: signed in", list().adapter.getItem(0))
        open("news", f.item("i12"))
        f.tap("Save to Pocket")
        f.waitFor { state.readLater.size == 1 }
        // The save carries the service id and the item's sourceURL.
        assertEquals("pocket https://news.example/i12", state.readLater[0].let { it["service"] + " " + it["url"] })
    }

    @Test
    fun actionsFitTheItemAndTheUser() {
        // Not the user's magazine, no image, no page, no link sharing: only what any item offers.
        open("news", f.item("i2", """, "image": null, "sourceURL": null, "canShareLink": false"""))
        assertEquals(listOf("Like", "Show less like this", "View on web", "Report"), f.actions())
        // The user's own item in another's section can be removed but not made its cover.
        FlipboardManager.instance.currentUser.accounts["pocket"] = Account().apply { service = "pocket"; name = "Pocket" }
        assertTrue(AccountStore.isReadLaterEnabled())
        // authorUsername matches the reader's username, so Remove is offered; canLike false hides
        // Like.
        open("news", f.item("i3", """, "authorUsername": "reader", "canLike": false"""))
        val actions = f.actions()
        assertTrue(actions.containsAll(listOf("Remove from magazine", "Save to Pocket")))
        assertFalse(actions.contains("Promote to cover") || actions.contains("Like"))
        // An item without a type shows nothing, but the tap is logged.
        val shown = ShadowDialog.getLatestDialog()
        open("news", f.item("i4", """, "type": null"""))
        assertTrue(shown === ShadowDialog.getLatestDialog())
        assertEquals("tap_item_overflow", f.usage.last().event_action)
    }

    @Test
    fun showLessSendsPreferencesFlagsAndFeedback() {
        // The two related topics supply the topic choices for both kinds of feedback.
        val item = f.item("i5", """, "relatedTopics": [{"title": "Cats", "remoteid": "topic/cats"}, {"title": "Dogs", "remoteid": "topic/dogs"}]""")
        val feedback = ArrayList<AccountStore.FeedbackType>()
        // Collects the feedback types sent on the user's event bus, in order.
        FlipboardManager.instance.currentUser.eventBus.events().subscribe { feedback.add(it.type) }
        open("news", item)
        f.tap("Show less like this")
        f.tap("Not interesting")
        val sheet = f.latestDialog().window!!.decorView
        // Clicks every topic_select view; together with the source domain, that makes three
        // preferences.
        views(sheet, R.id.topic_select).forEach { it.performClick() }
        sheet.findViewById<View>(R.id.bottom_sheet_done_button)!!.performClick()
        f.waitFor { state.negativePreferences.size == 3 }
        // The sort key puts the url entry first and the topics after it in alphabetical order, so
        // the check does not depend on arrival order: "url:news.example" is keyed as "0url:…" and
        // each topic as "1topic:…".
        assertEquals(listOf("url:news.example", "topic:topic/cats", "topic:topic/dogs"),
                state.negativePreferences.map { it["type"] + ":" + it["id"] }.sortedBy { (if (it == "url:news.example") "0" else "1") + it })
        // Off topic lists the section's root topic first; one chosen topic sends one flag.
        open("news", item)
        f.tap("Show less like this")
        f.tap("Off topic")
        assertEquals(listOf("This story is not about News", "This story is not about Cats", "This story is not about Dogs"), f.actions())
        f.tap("This story is not about Dogs")
        f.latestDialog().findViewById<View>(R.id.bottom_sheet_done_button)!!.performClick()
        // Only the chosen topic is flagged, with the item's socialId as oid.
        f.waitFor { state.flags.size == 1 }
        assertEquals("topic/dogs offtopic social-i5", state.flags[0].let { it["section"] + " " + it["type"] + " " + it["oid"] })
        // Each completed sheet sends one feedback event: DISINTEREST for Not interesting and
        // OFF_TOPIC for Off topic.
        assertEquals(listOf(AccountStore.FeedbackType.DISINTEREST, AccountStore.FeedbackType.OFF_TOPIC), feedback)
        // Backing out of the feedback sheet logs a failed show_less.
        open("news", item)
        f.tap("Show less like this")
        f.latestDialog().cancel()
        // Idles so the logging triggered by the cancel runs before usage is read.
        ShadowLooper.idleMainLooper()
        val last = f.usage.last { it.event_action == "show_less" }
        assertEquals(0, last.event_data["success"])
    }

    @Test
    fun reportFlagsTheItemOrOpensTheInfringementPage() {
        open("news", f.item("i6"))
        f.tap("Report")
        f.tap("Offensive")
        (f.latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        f.waitFor { state.flags.size == 1 }
        assertEquals("offensive", state.flags[0]["type"])
        open("news", f.item("i6"))
        f.tap("Report")
        f.tap("Infringement")
        f.tap("Copyright infringement")
        (f.latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles over 5 seconds of the looper clock so that work posted with a delay also runs.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        val page = shadowOf(f.activity).nextStartedActivity
        assertEquals("https://about.flipboard.com/copyright/", page.dataString)
        assertEquals(1, state.flags.size)
        assertEquals("infringe_copyright", f.usage.last().event_data["target_id"])
    }

    @Test
    fun shareUsesTheSystemShareSheet() {
        open("news", f.item("i7"))
        f.tap("Share")
        // Share starts a chooser whose wrapped SEND intent carries the item's sourceURL as its
        // text.
        val chooser = shadowOf(f.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://news.example/i7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // as the start runs
    fun saveImageWritesDownloadsAndNotifies() {
        // Granted up front so the save goes straight to writing, unlike the denied test below.
        shadowOf(f.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // As on a device, public Downloads is a folder of the external storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        // Saves the same image twice. Each pass waits for one more file and the toast, then resets
        // toasts so the next pass cannot match the old one.
        repeat(2) {
            open("news", f.item("i8"))
            f.tap("Save image")
            f.waitFor { downloads.listFiles().orEmpty().size == it + 1 && ShadowToast.getTextOfLatestToast() == "Image saved" }
            ShadowToast.reset()
        }
        // Sorting by length puts the plain name first; the second save gets a numeric suffix, so
        // i8.png is followed by i8-<digits>.png.
        val names = downloads.listFiles()!!.map { it.name }.sortedBy { it.length }
        assertEquals("i8.png", names[0])
        assertTrue(names[1], names[1].matches(Regex("i8-\\d+\\.png")))
        assertTrue(File(downloads, names[1]).length() > 0)
        val notifications = shadowOf(f.activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        // Two saves leave a single notification.
        assertEquals(1, notifications.size)
        assertEquals("Image saved", shadowOf(notifications[0]).contentTitle)
        // Both saved paths are handed to the media scanner.
        assertEquals(names.map { File(downloads, it).path }.toSet(), org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().toSet())
        // An image sent with no content type, whose bytes do not decode, is saved and notified all the same.
        val bare = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every path with 200 and a 4-byte body and sends no content type; port 0 picks a
        // free port.
        bare.createContext("/") { it.sendResponseHeaders(200, 4); it.responseBody.use { out -> out.write("text".toByteArray()) } }
        bare.start()
        try {
            open("news", f.item("i14", """, "image": {"largeURL": "http://127.0.0.1:${bare.address.port}/i14.png"}"""))
            f.tap("Save image")
            f.waitFor { File(downloads, "i14.png").exists() && ShadowToast.getTextOfLatestToast() == "Image saved" }
        } finally {
            // The server is stopped even when the wait times out.
            bare.stop(0)
        }
        assertEquals(null, f.activity.supportFragmentManager.findFragmentByTag("save_failed"))
    }

    @Test
    fun aFailedImageSaveWritesNoFile() {
        shadowOf(f.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // A path that the server does not serve.
        open("news", f.item("i13", """, "image": {"largeURL": "${f.server.baseUrl()}/missing/i13.png"}"""))
        f.tap("Save image")
        f.waitFor { f.activity.supportFragmentManager.findFragmentByTag("save_failed") != null }
        // The failure leaves Downloads empty, with no partial file.
        assertEquals(emptyList<File>(), downloads.listFiles().orEmpty().toList())
    }

    @Test
    fun deniedStoragePermissionToastsFailure() {
        open("news", f.item("i9"))
        f.tap("Save image")
        // Without a grant, the tap asks for storage permission, and the test answers with a
        // denial.
        val request = shadowOf(f.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        f.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadCacheAnswersCacheOnlyReadsFromWhatItFetched() {
        val fetched = "${f.server.baseUrl()}/images/cached.png"
        val count = AtomicInteger()
        // countDownloads fetches the URL and bumps count when it finishes, which fills the cache.
        HttpDownloadCache.countDownloads(fetched, count, AtomicLong())
        f.waitFor { count.get() == 1 }
        // downloadWithCache returns the cached body with its content type as second, and null for
        // a URL that was never fetched.
        val cached = HttpDownloadCache.downloadWithCache(fetched)
        assertNotNull(cached)
        assertEquals("image/png", cached!!.second.toString())
        assertNull(HttpDownloadCache.downloadWithCache("${f.server.baseUrl()}/images/never-fetched.png"))
        // After eviction, the URL that was cached before also gives null.
        HttpDownloadCache.evictAll()
        assertNull(HttpDownloadCache.downloadWithCache(fetched))
    }

    /**
     * Depth-first search that collects every view with the given id, the root included.
     */
    private fun views(root: View, id: Int): List<View> = when {
        root.id == id -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), id) }
        else -> emptyList()
    }
}
