/*
 * Checks several feed views against the local server and Robolectric's native graphics. The views
 * are the follow discovery card's rows, comment paging, GIF playback through MovieDrawable, grid
 * spacing and the gallery's image regions, plus styleable and drawable lookups. The fixture is a
 * field, so each test gets its own server, seeded with seven recommendations for sec/feed, three
 * for sec/few and twelve comments on item1. The GIF test relies on ShadowGifMovie, registered in
 * Config, to decode the bytes that the gif property builds lazily with ImageIO.
 */
package flipboard.boards

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.graphics.Rect
import android.os.SystemClock
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.analytics.AnalyticsConstants
import flipboard.app.R
import flipboard.gui.GridItemDecoration
import flipboard.gui.MovieDrawable
import flipboard.gui.Styleables
import flipboard.gui.comments.CommentsActivity
import flipboard.gui.community.FollowDiscoveryListItemView
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DrawableIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = [ShadowGifMovie::class])
class FeedCardsTest {

    /**
     * Seven profiles give the card two spares beyond the five rows it shows.
     */
    private val profiles = (1..7).joinToString(",") { """{"remoteid": "user/$it", "title": "Profile $it", "description": "About $it"}""" }
    private val few = (1..3).joinToString(",") { """{"remoteid": "few/$it", "title": "Profile $it"}""" }
    /**
     * Only comments 3 and 4 are marked hidden.
     */
    private val comments = (1..12).joinToString(",") { """{"id": "c$it", "authorDisplayName": "Reader $it", "text": "Comment $it", "hidden": ${it == 3 || it == 4}}""" }
    /**
     * A field initializer, so JUnit's new instance per test also gives each test a new server and
     * activity.
     */
    private val f = BoardsFixture("""{"recommendations": {"sec/feed": [$profiles], "sec/few": [$few]}, "comments": {"item1": [$comments]}}""")

    @After
    fun tearDown() = f.stop()

    /**
     * Places a card of the given pixel height in a frame and binds it to the recommendations under
     * key. It waits until some row has a profile title, then lays out again so row visibility
     * reflects the card's height.
     */
    private fun followCard(height: Int, key: String = "sec/feed"): FollowDiscoveryListView {
        val card = LayoutInflater.from(f.activity).inflate(R.layout.item_follow_discovery_list, null) as FollowDiscoveryListView
        f.activity.setContentView(FrameLayout(f.activity).apply { addView(card, ViewGroup.LayoutParams.MATCH_PARENT, height) })
        card.bind(Section(TocSection().apply { remoteid = key }), FeedItem())
        f.waitFor { rows(card).any { it.titles().isNotEmpty() } }
        f.layout()
        return card
    }

    /**
     * Only direct children that are row views; the card's other children are left out.
     */
    private fun rows(card: FollowDiscoveryListView) = (0 until card.childCount).map { card.getChildAt(it) }.filterIsInstance<FollowDiscoveryListItemView>()

    /**
     * Descriptions start with About, so the filter keeps only the profile titles among the row's
     * direct text children.
     */
    private fun View.titles(): List<String> = (this as ViewGroup).let { g -> (0 until g.childCount).mapNotNull { (g.getChildAt(it) as? android.widget.TextView)?.text?.toString() }.filter { it.startsWith("Profile") } }

    private fun followed(): Set<String> {
        // Following removes a profile from the server's recommendations, so the followed ids are
        // the seven minus those still listed.
        val left = FlapClient.client.followRecommendations().toBlocking().single().recommendations["sec/feed"]!!.map { it.remoteid.toString() }
        return (1..7).map { "user/$it" }.toSet() - left
    }

    @Test
    fun followDiscoveryShowsFiveAndReplacesAFollowedRow() {
        val card = followCard(1920)
        val visible = rows(card).filter { it.visibility == View.VISIBLE }
        // Five of the seven rows show, each with a distinct profile.
        assertEquals(5, visible.size)
        val shown = visible.flatMap { it.titles() }
        assertEquals(5, shown.toSet().size)
        val first = visible[0]
        val title = first.titles().single()
        // Clicking follow on the first row must follow exactly that row's profile on the server.
        first.findViewById<View>(R.id.follow_discovery_list_item_follow_button).performClick()
        f.waitFor { followed().isNotEmpty() }
        assertEquals(setOf("user/" + title.removePrefix("Profile ")), followed())
        // Advances the main looper two seconds so the row's replacement finishes; the new title
        // must be one of the two spares, with alpha back at 1.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val replaced = first.titles().single()
        assertFalse(replaced in shown)
        assertEquals(1f, first.alpha)
    }

    @Test
    fun rowsThatDoNotFitAreHiddenAndTheCardIsLoggedOnce() {
        val card = followCard(1920)
        // One row's measured height at full size sets the small card's height to exactly three
        // rows.
        val rowHeight = rows(card)[0].measuredHeight
        f.activity.setContentView(View(f.activity))
        val small = followCard(rowHeight * 3)
        f.layout() // a second pass keeps the rows that did not fit hidden
        val visible = rows(small).filter { it.visibility == View.VISIBLE }
        // The rest of the card takes part of that height, leaving room for one or two rows.
        assertTrue(visible.size in 1..2)
        // Centred: as much space above the first shown row as below the last.
        val margin = f.activity.resources.getDimensionPixelSize(R.dimen.comments_view_margin_half)
        // above is the gap from the card's first child to the first shown row, and below is the
        // gap from the last shown row to the bottom padding, each less the half margin; one pixel
        // of difference is allowed for rounding.
        val above = visible.first().top - margin - small.getChildAt(0).bottom
        val below = small.height - small.paddingBottom - visible.last().bottom - margin
        assertTrue("$above / $below", Math.abs(above - below) <= 1)
        val events = ArrayList<UsageEvent>()
        // Captures usage events in a list instead of submitting them.
        UsageEvent.submitter = { events.add(it) }
        small.sectionViewUsageTracker = SectionViewUsageTracker()
        // Reporting on screen twice must log a single event, and it counts five items although
        // only one or two rows show.
        small.onScreenChanged(true)
        small.onScreenChanged(true)
        assertEquals(1, events.size)
        assertEquals(5, events[0].event_data["number_items"])
        // With three recommendations only three rows show, however much room there is; with none, none.
        val few = followCard(1920, "sec/few")
        assertEquals(3, rows(few).count { it.visibility == View.VISIBLE })
        // sec/none has no entry in the server data, so rebinding to it must hide every row.
        few.bind(Section(TocSection().apply { remoteid = "sec/none" }), FeedItem())
        f.layout()
        assertEquals(0, rows(few).count { it.visibility == View.VISIBLE })
        assertNotNull(card)
    }

    @Test
    fun commentsShowAPageThenTheHiddenOnesAndTheNextPage() {
        // The comments screen is built from an intent for item1 and is ready once Comment 1 is
        // visible.
        val intent = CommentsActivity.createIntent(f.activity, "item1")
        val activity = Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
        f.waitFor { f.findText("Comment 1", activity.window.decorView).isNotEmpty() }
        fun texts(t: String) = f.findText(t, activity.window.decorView)
        // Hidden comment 3 is absent from the first page, and there is one show hidden control and
        // exactly one view reading 2.
        assertTrue(texts("Comment 3").isEmpty())
        assertEquals(1, texts(activity.getString(R.string.show_hidden_comments)).size)
        assertEquals("2", texts("2").single().text)
        // The more label with count 2 is clicked through its parent; once Comment 12 loads the
        // label is gone, so the second page was the last.
        texts(activity.getString(R.string.show_more_comments, 2)).single().let { (it.parent as View).performClick() }
        f.waitFor { texts("Comment 12").isNotEmpty() }
        assertTrue(texts(activity.getString(R.string.show_more_comments, 2)).isEmpty())
        (texts(activity.getString(R.string.show_hidden_comments)).single().parent as View).performClick()
        // Showing hidden comments reveals 3 and 4 once each, with no duplicates.
        assertEquals(1, texts("Comment 3").size)
        assertEquals(1, texts("Comment 4").size)
    }

    @Test
    fun gifPlaysCentreCropped() {
        val movie = Movie.decodeByteArray(gif, 0, gif.size)
        assertNotNull(movie)
        val drawable = MovieDrawable(movie)
        // Square 10 by 10 frames scale by 40 / 10 = 4 to 40 by 40, so 20 rows are cropped, 10
        // above and 10 below. Output row 0 maps to source row 10 / 4 = 2.5, just past the two blue
        // rows, and row 10 maps to 20 / 4 = 5.
        drawable.setBounds(0, 0, 40, 20)
        val first = frame(drawable)
        // 10x10 frames fill the 40 wide bounds: scaled 4 times, the middle rows show and the
        // first frame's blue top rows are cropped away.
        assertEquals(Color.RED, first.getPixel(20, 0))
        assertEquals(Color.RED, first.getPixel(20, 10))
        drawable.start()
        // Sleeps 150 ms of real time and advances the looper 150 ms, past the first frame's 100
        // ms, so the next draw should come from the blue frame.
        SystemClock.sleep(150)
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        val second = frame(drawable)
        drawable.stop()
        // Only row 10 is compared, where the first frame is red and the second blue.
        assertNotEquals(first.getPixel(20, 10), second.getPixel(20, 10))
    }

    /**
     * Draws into a fresh bitmap the size of the bounds, so each call captures a single frame.
     */
    private fun frame(drawable: MovieDrawable): Bitmap =
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).also { drawable.draw(Canvas(it)) }

    @Test
    fun gridSpacesTwoColumns() {
        val grid = RecyclerView(f.activity)
        // Two columns of four 100 px tall items make two rows.
        grid.layoutManager = GridLayoutManager(f.activity, 2)
        grid.addItemDecoration(GridItemDecoration(f.activity))
        grid.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 4
            override fun onCreateViewHolder(p: ViewGroup, t: Int) = object : RecyclerView.ViewHolder(View(p.context).apply { layoutParams = RecyclerView.LayoutParams(-1, 100) }) {}
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {}
        }
        f.activity.setContentView(grid)
        f.layout()
        // The spacing is 2 dp rounded to pixels; at density 1, px is 2 and each half is 1.
        val px = Math.round(2 * f.activity.resources.displayMetrics.density)
        // Left, top and right insets of child i, taken as the decorated bounds with margins less
        // the child's own edges.
        fun offsets(i: Int) = Rect().also { grid.getDecoratedBoundsWithMargins(grid.getChildAt(i), it) }.let { b ->
            val c = grid.getChildAt(i); listOf(c.left - b.left, c.top - b.top, b.right - c.right)
        }
        // Column 0 gets half the spacing on its right and column 1 half on its left; the second
        // row also gets the full spacing on top, and the first row gets none.
        assertEquals(listOf(0, 0, px / 2), offsets(0))
        assertEquals(listOf(px / 2, 0, 0), offsets(1))
        assertEquals(listOf(0, px, px / 2), offsets(2))
    }

    @Test
    fun galleryPlacesImagesInTheLayoutsRegions() {
        // Only the size matters: 300 by 400 is upright and 800 by 600 landscape.
        fun image(w: Int, h: Int) = flipboard.model.Image().apply { original_width = w; original_height = h }
        val gallery = flipboard.gui.FLMediaViewGroup(f.activity)
        f.activity.setContentView(gallery)
        fun bounds() = (0 until gallery.childCount).map { gallery.getChildAt(it).let { c -> listOf(c.left, c.top, c.width, c.height) } }
        // The 1080 px width from the fixture's layout splits into two 540 px columns.
        gallery.setImages(listOf(image(300, 400), image(800, 600), image(800, 600)), null, null)
        f.layout()
        // One upright image on the left, two stacked on the right.
        val h = gallery.height
        assertEquals(listOf(listOf(0, 0, 540, h), listOf(540, 0, 540, h / 2), listOf(540, h / 2, 540, h / 2)), bounds())
        // A landscape image then an upright one stack as two full-width halves.
        gallery.setImages(listOf(image(800, 600), image(300, 400)), null, null)
        f.layout()
        assertEquals(listOf(listOf(0, 0, 1080, h / 2), listOf(0, h / 2, 1080, h / 2)), bounds())
        // Six images give four child views while the layout still counts all six.
        gallery.setImages((1..6).map { image(10, 10) }, null, null)
        f.layout()
        assertEquals(4, gallery.childCount)
        assertEquals(6, gallery.imageLayout.imageCount)
    }

    @Test
    fun styleablesAndDrawableIdsResolve() {
        // Sets two attributes and leaves pressedColor out, so its lookup falls back to the default
        // 0.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.checkedColor, "#ff0000").addAttribute(R.attr.singleState, "true").build()
        val a = f.activity.obtainStyledAttributes(attrs, Styleables.Attrs.FLChameleonImageView)
        assertEquals(Color.RED, a.getColor(Styleables.Attrs.FLChameleonImageView_checkedColor, 0))
        assertTrue(a.getBoolean(Styleables.Attrs.FLChameleonImageView_singleState, false))
        assertEquals(0, a.getColor(Styleables.Attrs.FLChameleonImageView_pressedColor, 0))
        // A typed array must be recycled once it has been read.
        a.recycle()
        // The list must hold 23 ids, and each must load as a drawable.
        assertEquals(23, DrawableIds.drawableIds.size)
        DrawableIds.drawableIds.forEach { assertNotNull(f.activity.getDrawable(it)) }
    }

    /** A 10x10 GIF of two frames, red (with two blue rows at the top) then blue, 100 ms each. */
    private val gif: ByteArray by lazy {
        // Writes both frames as one animated sequence with the first GIF writer ImageIO offers.
        val out = ByteArrayOutputStream()
        val writer = javax.imageio.ImageIO.getImageWritersByFormatName("gif").next()
        writer.output = javax.imageio.ImageIO.createImageOutputStream(out)
        writer.prepareWriteSequence(null)
        // Rows 0 and 1 are painted blue in both frames, which gives the red frame its two blue
        // rows at the top and leaves the blue frame unchanged.
        for (rgb in listOf(0xFF0000, 0x0000FF)) {
            val image = java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 10) for (y in 0 until 10) image.setRGB(x, y, if (y < 2) 0x0000FF else rgb)
            val type = javax.imageio.ImageTypeSpecifier.createFromRenderedImage(image)
            val meta = writer.getDefaultImageMetadata(type, writer.defaultWriteParam)
            val format = meta.nativeMetadataFormatName
            val root = meta.getAsTree(format) as javax.imageio.metadata.IIOMetadataNode
            // GIF delays count hundredths of a second, so a delayTime of 10 is the 100 ms that
            // ShadowGifMovie recovers by multiplying by 10; transparency is switched off.
            val gce = javax.imageio.metadata.IIOMetadataNode("GraphicControlExtension")
            listOf("disposalMethod" to "none", "userInputFlag" to "FALSE", "transparentColorFlag" to "FALSE",
                "delayTime" to "10", "transparentColorIndex" to "0").forEach { (k, v) -> gce.setAttribute(k, v) }
            root.appendChild(gce)
            meta.setFromTree(format, root)
            writer.writeToSequence(javax.imageio.IIOImage(image, null, meta), writer.defaultWriteParam)
        }
        writer.endWriteSequence()
        (writer.output as javax.imageio.stream.ImageOutputStream).close()
        out.toByteArray()
    }
}
