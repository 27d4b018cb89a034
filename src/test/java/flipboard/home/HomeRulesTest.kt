/*
 * Tests the rules the home screen rests on, with Robolectric's native graphics. They cover
 * resolveLayout's post layout choice, how a section cover picks its item, sources line and
 * publisher, the indicator's measured size, FocusedCropTransformation's crop and key, and the
 * empty home of a user with no favourites. Each coverOf call starts a fresh API server on a
 * temporary data file and stops it once the cover is bound, so every cover sees only the items it
 * was given. resolveLayout is called directly with the same value for both balance arguments.
 */
package flipboard.home

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.view.LayoutInflater
import android.widget.TextView
import flipboard.TestServer
import flipboard.activities.MainActivity
import flipboard.app.R
import flipboard.config.FeatureFlags
import flipboard.gui.IndicatorView
import flipboard.gui.board.CoverViewHolder
import flipboard.gui.board.bindCover
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemPhone.PostItemLayout
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.util.FocusedCropTransformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The rules home rests on: the post layout choice, the cover's item and sources line, the focused crop. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeRulesTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A negative width leaves the post with no image at all, while zero keeps an image that has no
     * size.
     */
    private fun post(width: Int, height: Int, title: String = "A title that is longer than thirty characters", hints: String? = null) = FeedItem().apply {
        type = FeedItem.TYPE_POST
        this.title = title
        if (width >= 0) image = Image().apply { original_width = width; original_height = height; original_hints = hints; largeURL = "/img" }
    }

    /**
     * The same balance goes to both of resolveLayout's balance parameters.
     */
    private fun resolve(width: Int, balance: Int, item: FeedItem, mustFullBleed: Boolean = false, canFullBleed: Boolean = false, gallery: Boolean = false) =
            PostItemPhone.resolveLayout(width, balance, balance, item, mustFullBleed, canFullBleed, gallery)

    @Test
    fun resolveLayoutChoosesByRoomAndImage() {
        // density 1 here, so pixels are dp
        assertEquals(PostItemLayout.IMAGE_TOP, resolve(720, 700, post(1200, 900), mustFullBleed = true, gallery = true))
        // Without an image, mustFullBleed still gives FULL_BLEED while the defaults give NO_IMAGE;
        // the 320 by 60 room and the zero-size image also give NO_IMAGE.
        assertEquals(PostItemLayout.FULL_BLEED, resolve(720, 700, post(-1, 0), mustFullBleed = true))
        assertEquals(PostItemLayout.NO_IMAGE, resolve(720, 700, post(-1, 0)))
        assertEquals(PostItemLayout.NO_IMAGE, resolve(320, 60, post(1200, 900)))
        assertEquals(PostItemLayout.NO_IMAGE, resolve(720, 700, post(0, 0)))
        // a large image that takes more than 70% of the height fills the card when allowed
        assertEquals(PostItemLayout.FULL_BLEED, resolve(720, 700, post(1200, 900), canFullBleed = true))
        // A 4:3 image 720 wide is 540 tall, about 77% of 700; without canFullBleed, or with a
        // graphic hint, it goes on top instead.
        assertEquals(PostItemLayout.IMAGE_TOP, resolve(720, 700, post(1200, 900)))
        assertEquals(PostItemLayout.IMAGE_TOP, resolve(720, 700, post(1200, 900, hints = "graphic"), canFullBleed = true))
        // a narrow image, or too little height, puts the image beside the text at full height
        assertEquals(PostItemLayout.IMAGE_RIGHT_FULL_HEIGHT, resolve(600, 800, post(300, 900)))
        // The 300 by 900 image is narrow and a height of 170 leaves too little room, while a
        // square image with room gets IMAGE_RIGHT.
        assertEquals(PostItemLayout.IMAGE_RIGHT_FULL_HEIGHT, resolve(600, 170, post(800, 600)))
        assertEquals(PostItemLayout.IMAGE_RIGHT, resolve(600, 800, post(600, 600)))
    }

    private fun coverOf(items: String, title: String = "Covers"): CoverViewHolder {
        // A new file per call holding one section, topic/covers, with the given items.
        val file = folder.newFile()
        file.writeText("""{"sections": {"topic/covers": {"title": "$title", "items": $items}}}""")
        // Starting the server also points the app's base URL at it, so the section is fetched from
        // the file just written.
        val server = TestServer.start(file)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val section = Section("topic/covers", title)
            section.fetch()
            // Polls up to 200 times, sleeping 20 ms only while the fetch is still running.
            repeat(200) { if (section.isFetching) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } }
            val holder = CoverViewHolder(LayoutInflater.from(activity).inflate(R.layout.home_carousel_section_cover, null))
            bindCover(activity, holder, section)
            return holder
        } finally {
            server.stop()
        }
    }

    private val CoverViewHolder.title get() = articleTitleView.text.toString()

    @Test
    fun indicatorMeasuresTheTypeItWasMadeWith() {
        val context = RuntimeEnvironment.getApplication()
        // Measures an indicator of three, made with the given type, under unspecified specs.
        fun measured(type: String) = IndicatorView(context, type, null).apply { setIndicatorCount(3); measure(0, 0) }
        assertEquals(2, measured(context.getString(R.string.line)).measuredHeight)
        val dots = measured("dots") // three dots of 6 with gaps of 16, a padding of 14 above and below
        // Width 3 × 6 + 2 × 16 = 50, height 6 + 14 + 14 = 34.
        assertEquals(50, dots.measuredWidth)
        assertEquals(34, dots.measuredHeight)
    }

    @Test
    fun coverTakesTheFirstTitledPostWithALargeImageThenAnyTitledPostThenTheCoverItem() {
        // The pictured post inside the group beats the earlier plain post, so the search looks
        // into groups for a large image.
        val inGroup = coverOf("""[{"type": "post", "title": "Plain"},
            {"type": "group", "items": [{"type": "post", "title": "Pictured", "image": {"largeURL": "/img/10x10/000000.png"}}]}]""")
        assertEquals("Pictured", inGroup.title)
        // With no images, the post with an empty title is skipped and the first titled post is
        // chosen.
        val noImage = coverOf("""[{"type": "post", "title": ""}, {"type": "post", "title": "First titled"}, {"type": "post", "title": "Second"}]""")
        assertEquals("First titled", noImage.title)
        // With no post at all, the section item itself supplies the cover's title.
        val untitled = coverOf("""[{"type": "section", "title": "A link", "image": {"largeURL": "/img/10x10/000000.png"}}]""")
        assertEquals("A link", untitled.title)
    }

    @Test
    fun coverSourcesLineNamesUpToThreeOthersThanTheSection() {
        // One post per source name, in the given order.
        val items = { names: List<String> -> names.joinToString(",", "[", "]") { """{"type": "post", "title": "t", "sourceDomain": "$it"}""" } }
        // Covers is the section's own title and a repeats, so the distinct others are a, b, c and
        // d: three are named and the fourth becomes and more.
        val many = coverOf(items(listOf("Covers", "a", "b", "a", "c", "d")))
        assertEquals("a, b, c and more", many.sourcesView.text.toString())
        val few = coverOf(items(listOf("a", "b")))
        assertEquals("a, b", few.sourcesView.text.toString())
        val none = coverOf(items(listOf("Covers")))
        // Only the section's own name leaves nothing to list, so the line is hidden but keeps its
        // space.
        assertEquals(android.view.View.INVISIBLE, none.sourcesView.visibility)
    }

    @Test
    fun coverShowsThePublisherOnlyWhenTheFlagIsOn() {
        val item = """[{"type": "post", "title": "t", "publisher": "The Paper"}]"""
        assertEquals("The Paper", coverOf(item).articlePublisherView.text.toString())
        // The flag is global, so finally sets it back to true for later tests; the first assertion
        // runs with it on.
        FeatureFlags.showCoverPublisher = false
        try {
            assertEquals(android.view.View.GONE, coverOf(item).articlePublisherView.visibility)
        } finally {
            FeatureFlags.showCoverPublisher = true
        }
    }

    /** A 400x300 source, red on its left half and blue on its right. */
    private fun source(): Bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 400) for (y in 0 until 300) setPixel(x, y, if (x < 200) Color.RED else Color.BLUE)
    }

    @Test
    fun focusedCropKeepsTheFocusInViewAndNamesItsKey() {
        // A 400 by 300 source is cut to a square with the focus at the left edge, vertically
        // centred, so the kept part lies within the red half.
        val left = FocusedCropTransformation(100, 100, PointF(0f, 0.5f))
        assertEquals("100x100-focus-${PointF(0f, 0.5f)}", left.key())
        val fromLeft = left.transform(source())
        assertEquals(100, fromLeft.width)
        assertEquals(100, fromLeft.height)
        assertEquals(Color.RED, fromLeft.getPixel(50, 50))
        // With the focus at the right edge, the square comes from the blue half.
        val fromRight = FocusedCropTransformation(100, 100, PointF(1f, 0.5f)).transform(source())
        assertEquals(Color.BLUE, fromRight.getPixel(50, 50))
        // the same aspect needs no crop
        val same = source()
        // 200 by 150 has the source's 4:3 aspect, so the very same bitmap comes back.
        assertSame(same, FocusedCropTransformation(200, 150, PointF(0.5f, 0.5f)).transform(same))
        // A zero-width target must throw IllegalArgumentException.
        assertTrue(runCatching { FocusedCropTransformation(0, 100, PointF()).transform(source()) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun anAnonymousUserHasNoFavouritesAndHomeSaysSo() {
        // This test installs no user, so home loads with no favourites.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(home.sections.isEmpty())
        val shown = ArrayList<TextView>()
        // Collects visible text views anywhere in the tree; unlike the fixture's findText, it does
        // not skip the children of hidden parents.
        fun collect(v: android.view.View) {
            if (v is TextView && v.visibility == android.view.View.VISIBLE) shown.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(home.window.decorView)
        val empty = shown.single { it.text.toString() == home.getString(R.string.home_no_favorites) }
        // A luminance above 0.5 marks the text as light.
        assertTrue("readable on the dark background", android.graphics.Color.luminance(empty.currentTextColor) > 0.5f)
    }
}
