/*
 * Runs the app's home screen under Robolectric against a test API server. The server starts from a
 * JSON data file that `dataFile` builds from the stub content plus extra sections. `signIn` runs
 * before each test: it starts the server, creates an account and signs that user into
 * `FlipboardManager`. Each test then calls `openHome`, which stores favourites through
 * `FlapClient`, launches `LaunchActivity`, starts the `MainActivity` it hands off to, waits for
 * every section's first fetch and lays the window out at 1080×1920. The tests move through a
 * section's `FlipView` with `flipAndWait` and `flipToItem` and read the page shown with
 * `pageView`. `waitFor` drives the main looper while the asynchronous server calls complete, and
 * `stop` shuts the server after each test.
 */
package flipboard.home

import android.app.Activity
import android.view.View
import android.widget.TextView
import flipboard.TestServer
import flipboard.activities.WebViewActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.MainActivity
import flipboard.flip.FlipView
import flipboard.flip.PageWrapper
import flipboard.gui.FollowButton
import flipboard.gui.board.CoverViewHolder
import flipboard.gui.community.FollowDiscoveryListItemView
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionScreen
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemViewNarrow
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.server.AdEndpoints
import flipboard.server.ApiServer
import flipboard.server.FeedEndpoints
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.util.NativeAdSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper

/** Home as the app opens it: a signed-in user with favourite sections on the server replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The server for the current test. `aSectionShowsItsCachedItemsWhenTheServerIsAway` stops it
     * and assigns a fresh one, so `stop` shuts down whichever instance is current.
     */
    private lateinit var server: ApiServer
    /**
     * Kept so the follow test can read this account's entry in the server's follow sets.
     */
    private lateinit var uid: String

    @get:org.junit.Rule
    val folder = org.junit.rules.TemporaryFolder()

    @Before
    fun signIn() {
        // The server must be up before the account and session exist, because both are created on
        // it.
        server = TestServer.start(dataFile())
        val record = server.accounts.create("reader@example.com", "secret", "Reader")
        uid = record.uid
        // The user carries the new record's uid and a session that the test server opened for that
        // record. `onSignInComplete` then runs once that user is set.
        FlipboardManager.instance.setUser(User().apply { uid = record.uid; session = server.accounts.openSession(record) })
        FlipboardManager.instance.onSignInComplete()
    }

    /**
     * The app's data file, with one more section of 25 posts (more than one page of the feed), one of
     * a gallery and a tall photo, a sidebar for Cooking and an ad of an unknown type in Design.
     */
    private fun dataFile(): java.io.File {
        // The path is relative to the working directory of the test run. The sections below are
        // added under the `sections` object, keyed by section id.
        val data = com.google.gson.JsonParser.parseString(java.io.File("stubs/data/content.json").readText()).asJsonObject
        val many = com.google.gson.JsonObject()
        many.addProperty("title", "Many")
        val items = com.google.gson.JsonArray()
        // Posts `many-1` to `many-25`, each with its own article URL. Later, 26 pages (cover plus
        // 25) are asserted once the feed reaches its end.
        for (i in 1..25) items.add(com.google.gson.JsonParser.parseString("""{"type": "post", "id": "many-$i", "title": "Post $i", "sourceURL": "/article/many-$i"}"""))
        many.add("items", items)
        data.getAsJsonObject("sections").add("topic/many", many)
        // Builds an image from a "WxH" size. For example, "1200x800" gives original_width 1200,
        // original_height 800 and a largeURL under /img/1200x800/.
        val image = { size: String -> """{"largeURL": "/img/$size/336699.png", "original_width": ${size.substringBefore('x')}, "original_height": ${size.substringAfter('x')}}""" }
        // "album" has three album images of different shapes. "tall" has one image, 1000 wide and
        // 1600 high, which is taller than it is wide.
        data.getAsJsonObject("sections").add("topic/photos", com.google.gson.JsonParser.parseString("""{"title": "Photos", "items": [
            {"type": "post", "id": "album", "title": "Three views", "albumImages": [${image("1200x800")}, ${image("800x600")}, ${image("600x900")}]},
            {"type": "post", "id": "tall", "title": "A tall one", "image": ${image("1000x1600")}}]}"""))
        // Adds to the existing cooking section, so the cache test can read "More cooking" back.
        data.getAsJsonObject("sections").getAsJsonObject("topic/cooking").add("sidebarGroups", com.google.gson.JsonParser.parseString("""[{"title": "More cooking"}]"""))
        // An ad at position 0 whose type is not one the app places.
        // `theDfpAdIsPlacedAndAnAdOfAnUnknownTypeIsNot` checks that its item never appears.
        data.getAsJsonObject("sections").getAsJsonObject("topic/design").getAsJsonArray("ads").add(com.google.gson.JsonParser.parseString(
                """{"ad_id": "ad-x", "ad_type": "native_unknown", "position": 0, "item": {"type": "post", "id": "unknown-post"}}"""))
        // A new file in the temporary folder per call, so restarting the server mid-test gets the
        // same content again.
        return folder.newFile().apply { writeText(data.toString()) }
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Signs nothing in itself and relies on `signIn` having run. Favourites get 1-based positions
     * in argument order, so ("topic/technology", "topic/cooking") adds technology at 1 and cooking
     * at 2. `single()` blocks until the server answers each add.
     */
    private fun openHome(vararg favorites: String): MainActivity {
        favorites.forEachIndexed { i, id -> FlapClient.client.addFavorite(i + 1, id, null, null).toBlocking().single() }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val intent = Shadows.shadowOf(launch).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The intent that `LaunchActivity` started is reused, so `MainActivity` sees exactly what
        // the launch sent.
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // `&&` binds tighter than `||`, so each section is ready when it is done fetching with a
        // page key, or when it has hit the end. An empty section such as magazine/space never has
        // a page key, so only the eof branch can let it through.
        waitFor { home.sections.size == favorites.size && home.sections.all { !it.isFetching && it.pageKey != null || it.eof } }
        layout(home)
        return home
    }

    /**
     * Polls up to 200 times, idling the main looper before each check so posted callbacks run
     * first. The 20 ms sleeps give about 4 s for background work before it fails.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Gives every view a real size, so asserts that use widths or heights (the cover scale, the
     * pull distance) have numbers to work with. It is run again after flips so newly attached
     * pages get measured too.
     */
    private fun layout(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /**
     * Throws a NullPointerException if the id is not under this view.
     */
    private fun <V : View> View.find(id: Int): V = findViewById<V>(id)!!

    private fun MainActivity.flipView(page: Int) = carousel.pages[page] as FlipView

    /**
     * Returns the content of the first visible `PageWrapper` in child order. Any child that is not
     * a `PageWrapper` fails the cast.
     */
    private fun FlipView.pageView(): View {
        for (i in 0 until childCount) {
            val wrapper = getChildAt(i) as PageWrapper
            if (wrapper.visibility == View.VISIBLE) return wrapper.child
        }
        throw AssertionError("no page shown")
    }

    private fun FlipView.flipAndWait(page: Int) {
        // The flip is animated. Advancing the looper 50 ms past `FLIP_DURATION` lets it finish
        // before `currentPage` is checked.
        flipTo(page, true)
        ShadowLooper.idleMainLooper(FlipView.FLIP_DURATION + 50, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(page, currentPage)
        layout(context as Activity)
    }

    /** Flips to the page of the item [id] (an ad's once it is placed) and gives the page's view. */
    private fun FlipView.flipToItem(id: String): View {
        // Re-read on every call, because pages are added as the section loads and ads are placed.
        val pages = { (adapter as SectionScreen).pages }
        waitFor { pages().any { page -> page.items.any { it.id == id } } }
        // `SectionScreen.pages` excludes the cover, which is `FlipView` page 0, hence the +1. For
        // example, an item on `pages()[0]` is reached with `flipAndWait(1)`.
        flipAndWait(1 + pages().indexOfFirst { page -> page.items.any { it.id == id } })
        return pageView()
    }

    @Test
    fun homeShowsOneCarouselPageForEachFavourite() {
        val home = openHome("topic/technology", "topic/cooking")
        // One carousel page per favourite, counted both in the carousel's list and in its adapter.
        assertEquals(2, home.carousel.pages.size)
        assertEquals(2, home.carousel.adapter!!.count)
        // On a cover the indicator is light; once the section is flipped into its items it is not.
        assertTrue(home.carousel.usesLightIndicator(0))
        home.flipView(0).flipAndWait(1)
        assertFalse(home.carousel.usesLightIndicator(0))
        assertTrue(home.carousel.usesLightIndicator(1))
    }

    @Test
    fun coverShowsTheFirstPostWithALargeImageAndFlipsToTheItems() {
        val home = openHome("topic/technology", "topic/cooking")
        val flipView = home.flipView(0)
        val cover = flipView.pageView()
        assertEquals("Small chips, big savings", cover.find<TextView>(flipboard.app.R.id.home_carousel_article_title).text.toString())
        assertEquals("dailycircuit.example, gadgetweekly.example, screenreview.example and more",
                cover.find<TextView>(flipboard.app.R.id.home_carousel_sources).text.toString())
        val image = cover.find<View>(flipboard.app.R.id.home_carousel_cover_image)
        // A tap on the cover image flips the section to its first item page, page 1.
        image.performClick()
        ShadowLooper.idleMainLooper(FlipView.FLIP_DURATION + 50, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(1, flipView.currentPage)
        // the flip scales the cover card up to the flip view's size
        val card = image.parent.parent as View
        // The expected scale is the flip view's width over the image's width, within 0.01. It
        // relies on `layout` having given both real sizes.
        assertEquals(flipView.width / image.width.toFloat(), card.scaleX, 0.01f)
    }

    @Test
    fun aCoverTapInASectionWithNoItemsStaysOnTheCover() {
        val home = openHome("magazine/space")
        val flipView = home.flipView(0)
        // A section with no items has only the cover page, so there is nothing to flip to.
        assertEquals(1, flipView.adapter.count)
        flipView.pageView().find<View>(flipboard.app.R.id.home_carousel_cover_image).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, flipView.currentPage)
    }

    @Test
    fun eachItemShowsInItsViewAndOpensOnTap() {
        val home = openHome("topic/technology", "topic/cooking")
        val flipView = home.flipView(0)
        // The cover plus six item pages for technology, which the steps below walk through as
        // pages 1 to 6.
        assertEquals(7, flipView.adapter.count)
        flipView.flipAndWait(1)
        val post = flipView.pageView() as PostItemPhone
        assertEquals("tech-1", post.getItem().id)
        assertNotNull(post.layout)
        post.performClick()
        // The tap on the post starts `WebViewActivity`, with the article URL as the `EXTRA_URL`
        // extra.
        val opened = Shadows.shadowOf(home).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getStringExtra(WebViewActivity.EXTRA_URL)!!.endsWith("/article/tech-1"))

        flipView.flipAndWait(2)
        assertEquals(PostItemPhone.PostItemLayout.NO_IMAGE, (flipView.pageView() as PostItemPhone).layout)
        flipView.flipAndWait(3)
        val narrow = flipView.pageView() as android.view.ViewGroup
        assertTrue(narrow.getChildAt(0) is PostItemViewNarrow && narrow.getChildAt(1) is PostItemViewNarrow)
        flipView.flipAndWait(4)
        val list = flipView.pageView() as android.view.ViewGroup
        // A list page of three posts; only the third is checked, as an enumerated view numbered
        // "3".
        assertEquals(3, list.childCount)
        assertTrue(list.getChildAt(2) is PostItemEnumeratedView)
        assertEquals("3", list.getChildAt(2).find<TextView>(flipboard.app.R.id.post_number).text.toString())
        flipView.flipAndWait(5)
        assertTrue(flipView.pageView() is SectionLinkItemView)
        flipView.flipAndWait(6)
        assertTrue(flipView.pageView() is RateMeItemView)
    }

    @Test
    fun sectionLinkFollowButtonFollowsOnTheServer() {
        val home = openHome("topic/technology")
        val flipView = home.flipView(0)
        flipView.flipAndWait(5)
        val link = flipView.pageView() as SectionLinkItemView
        val button: FollowButton = link.followButton
        assertEquals("Follow", button.text.toString())
        button.performClick()
        // Following is a server round trip, so the button state is awaited before the server's
        // follow set for this uid is read.
        waitFor { button.isFollowing() }
        assertEquals("Following", button.text.toString())
        assertEquals(setOf("magazine/space"), FeedEndpoints.of(server).follows[uid])
        button.performClick()
        waitFor { !button.isFollowing() }
        assertEquals(emptySet<String>(), FeedEndpoints.of(server).follows[uid])
    }

    @Test
    fun rateMeNoThanksShowsTheSupportLinkAndYesOpensTheRatingPage() {
        val home = openHome("topic/technology")
        val flipView = home.flipView(0)
        flipView.flipAndWait(6)
        val rateMe = flipView.pageView() as RateMeItemView
        rateMe.find<View>(flipboard.app.R.id.rate_me_no).performClick()
        assertEquals(View.VISIBLE, rateMe.find<View>(flipboard.app.R.id.rate_me_support).visibility)
        assertEquals("no", FlipboardManager.instance.prefs.getString("rate_state", null))
        assertEquals("no", FlipboardManager.instance.currentUser.rateState)

        // Runs what the "no" tap posted before the "yes" tap is made on the same card.
        ShadowLooper.idleMainLooper()
        rateMe.find<View>(flipboard.app.R.id.rate_me_yes).performClick()
        assertEquals("yes", FlipboardManager.instance.prefs.getString("rate_state", null))
        assertEquals(android.content.Intent.ACTION_VIEW, Shadows.shadowOf(home).nextStartedActivity.action)
        // The card counts itself as shown once across both answers.
        assertEquals(1, FlipboardManager.instance.prefs.getInt("rate_me_shown_count", 0))

        // once answered, the card is no longer among the section's pages
        home.sections[0].fetch()
        waitFor { !home.sections[0].isFetching }
        // 6 is the earlier 7 pages minus the rate-me card.
        assertEquals(6, flipView.adapter.count)
    }

    @Test
    fun flippingOnPastTheLastPageLoadsMoreAndBackOnTheCoverRefreshes() {
        val home = openHome("topic/many")
        val flipView = home.flipView(0)
        val section = home.sections[0]
        // Only the first page of the feed is loaded at first: the cover plus `PAGE_SIZE` post
        // pages.
        assertEquals(1 + FeedEndpoints.PAGE_SIZE, flipView.adapter.count)
        assertFalse(section.eof)
        flipView.flipAndWait(FeedEndpoints.PAGE_SIZE)
        // Flipping past the last loaded page asks for the next page of the feed, which ends the 25
        // posts.
        flipView.flipNext()
        waitFor { section.eof }
        assertEquals(26, flipView.adapter.count)
        // Loading more does not move the view off the page it was on.
        assertEquals(FeedEndpoints.PAGE_SIZE, flipView.currentPage)
        assertEquals("Post 25", ((flipView.adapter as SectionScreen).pages.last().items[0]).title)

        // a slow pull down on the cover, let go past a fifth of the height, refreshes
        flipView.flipAndWait(0)
        // All events share `start` as their down time, and `at` is added to give each one's event
        // time. `y` is half the view's height, well past the fifth that a refresh needs.
        val start = android.os.SystemClock.uptimeMillis()
        val y = flipView.height / 2f
        fun touch(action: Int, at: Long, dy: Float) = flipView.onTouchEvent(android.view.MotionEvent.obtain(start, start + at, action, 10f, 10f + dy, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 0, 0f)
        touch(android.view.MotionEvent.ACTION_MOVE, 500, y)
        touch(android.view.MotionEvent.ACTION_MOVE, 1500, y)
        // After the two moves with the same offset, the pull equals that offset.
        assertEquals(y, flipView.pull, 0.1f)
        touch(android.view.MotionEvent.ACTION_UP, 2000, y)
        assertTrue(section.isFetching)
        waitFor { !section.isFetching }
        // The refresh reloads from the first page, so the view goes back to the cover plus one
        // page and the section is no longer at its end.
        assertEquals(1 + FeedEndpoints.PAGE_SIZE, flipView.adapter.count)
        assertFalse(section.eof)
    }

    @Test
    fun aSectionShowsItsCachedItemsWhenTheServerIsAway() {
        // Opening home fetches cooking while the server is up, which leaves its items on disk.
        openHome("topic/cooking")
        server.stop()
        // A new `Section` with no metadata, made after the server is gone, so whatever it loads
        // has to come from that cache.
        val again = flipboard.service.Section("topic/cooking", null)
        again.fetch()
        waitFor { !again.isFetching && again.sidebarGroups != null }
        assertEquals(listOf("cook-1", "cook-video", "cook-2"), again.items.map { it.id })
        // with its title and sidebar
        assertEquals("Cooking", again.title)
        assertEquals(listOf("More cooking"), again.sidebarGroups!!.map { it.title })
        // A running server again, for `stop` in `@After`.
        server = TestServer.start(dataFile())
    }

    @Test
    fun theVideoIndicatorOpensTheItemAndPlaysItsVideo() {
        val home = openHome("topic/cooking")
        val flipView = home.flipView(0)
        // Cooking's page 2 holds the post with a video.
        flipView.flipAndWait(2)
        val post = flipView.pageView() as PostItemPhone
        val indicator = post.find<View>(flipboard.app.R.id.post_item_video_indicator)
        assertEquals(View.VISIBLE, indicator.visibility)
        indicator.performClick()
        assertEquals(WebViewActivity::class.java.name, Shadows.shadowOf(home).nextStartedActivity.component!!.className)
        // The tap first opens the item in `WebViewActivity`. The looper is then advanced 600 ms
        // before a second started activity, the mp4 video, is expected.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        val video = Shadows.shadowOf(home).nextStartedActivity
        assertEquals("video/mp4", video.type)
        assertTrue(video.data.toString().endsWith("/video/knife-skills.mp4"))
    }

    @Test
    fun aPostAloneOnItsPageWithATallPhotoFillsThePage() {
        // The "tall" post is 1000×1600 and shares its page with nothing else.
        val post = openHome("topic/photos").flipView(0).flipToItem("tall") as PostItemPhone
        assertEquals(PostItemPhone.PostItemLayout.FULL_BLEED, post.layout)
    }

    @Test
    fun aPostWithSeveralImagesShowsThemAsAGallery() {
        val post = openHome("topic/photos").flipView(0).flipToItem("album") as PostItemPhone
        // One child of the image container per album image, three in all.
        assertEquals(3, post.find<android.view.ViewGroup>(flipboard.app.R.id.image).childCount)
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1080dp-h1920dp")
    fun theFollowDiscoveryCardShowsItsRowsOnceTheRecommendationsArrive() {
        val card = openHome("topic/design").flipView(0).flipToItem("design-follow") as FollowDiscoveryListView
        // no layout pass but the app's own, at the size the test's layout gave
        waitFor {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
            (0 until card.childCount).count { card.getChildAt(it) is FollowDiscoveryListItemView && card.getChildAt(it).visibility == View.VISIBLE } == 5
        }
    }

    @Test
    fun aTapOnAFirstPartyAdSendsItsTrackingToTheAdEndpoints() {
        openHome("topic/design").flipView(0).flipToItem("ad-post-1").performClick()
        val tracked = AdEndpoints.of(server).tracked
        waitFor { tracked.size == 2 }
        // The tap sends two tracking requests, and they reach the server in this order.
        assertEquals(listOf("/ads/track/click?ad=ad-1", "/ads/track/clicktrack?ad=ad-1"), tracked)
    }

    @Test
    fun theDfpAdIsPlacedAndAnAdOfAnUnknownTypeIsNot() {
        val home = openHome("topic/design")
        val post = home.flipView(0).flipToItem("ad-post-3") as PostItemPhone
        // The post at "ad-post-3" carries the placed ad, with its ad type as given.
        assertEquals("full-page-dfp", post.getItem().flintAd!!.ad_type)
        // Each item is matched by its primary item, so the unknown ad's post is absent however it
        // would have been wrapped.
        assertTrue(home.sections[0].items.none { it.primaryItem.id == "unknown-post" })
    }

    @Test
    fun aTapOnAFacebookAdGoesToTheAdWhichTracksIt() {
        // Backdates the recorded last ad request time to 61 s before now, so that request time
        // lies more than a minute in the past.
        NativeAdSettings.setLastFacebookAdRequestTime(android.os.SystemClock.elapsedRealtime() - 61_000)
        openHome("topic/design").flipView(0).flipToItem("synthetic-facebook-ad-postfb-design-feed").performClick()
        val tracked = AdEndpoints.of(server).tracked
        waitFor { tracked.isNotEmpty() }
        // Only one tracking call, for ad-2.
        assertEquals(listOf("/ads/track/click?ad=ad-2"), tracked)
    }
}
