/*
 * Runs the board topic editor end to end against the local API server. Each test opens the editor,
 * picks topics by clicking their visible titles and presses Done. It then reads the board back
 * from the server to check what was sent. A fresh BoardsFixture per test serves the JSON in data,
 * so board b1 starts at version 3 with Alps and Beaches chosen from Travel's four subtopics. The
 * server answers on other threads, so steps that depend on the editor's requests poll the
 * fixture's waitFor before asserting.
 */
package flipboard.boards

import android.text.SpannableString
import android.widget.TextView
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.SectionSearchBar
import flipboard.gui.board.BoardActions
import flipboard.gui.board.EditHomeFlow
import flipboard.gui.board.SectionActions
import flipboard.gui.board.SectionSwitcherSpan
import flipboard.gui.board.TopicPickerCloud
import flipboard.gui.section.SectionScreen
import flipboard.io.FavoritesManager
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BoardEditorTest {

    /**
     * Server content: Cities is the only preselected topic, Desert camps sits in the related
     * category rather than under Travel, and board b1 holds Alps and Beaches at version 3 with one
     * post in its feed.
     */
    private val data = """{
      "topics": [
        {"remoteid": "t/root", "title": "Travel"},
        {"remoteid": "t/a", "title": "Alps", "root": "t/root"},
        {"remoteid": "t/b", "title": "Beaches", "root": "t/root"},
        {"remoteid": "t/c", "title": "Cities", "root": "t/root", "preselect": true},
        {"remoteid": "t/d", "title": "Deserts", "root": "t/root"},
        {"remoteid": "t/e", "title": "Desert camps", "category": "related"}
      ],
      "boards": [{"section": "sec/travel", "boardId": "b1", "rootTopic": "t/root", "topics": ["t/a", "t/b"], "version": 3}],
      "sections": {"sec/travel": {"title": "Travel", "feedType": "board", "boardId": "b1", "items": [{"id": "p1", "type": "post", "title": "Lake walks"}]}}
    }"""
    private lateinit var f: BoardsFixture
    /**
     * JUnit builds a new instance for each test method, so a flag such as isNewBoard set by one
     * test does not leak into another.
     */
    private val section = Section(TocSection().apply { remoteid = "sec/travel"; title = "Travel"; feedType = "board"; boardId = "b1" })

    @Before
    fun setUp() {
        f = BoardsFixture(data)
    }

    @After
    fun tearDown() = f.stop()

    /**
     * Reads the board back from the server synchronously; single() fails the test unless exactly
     * one board comes back for the section.
     */
    private fun board() = FlapClient.client.boardsFor(section).toBlocking().single().results.single()

    /**
     * single() fails if the title is missing or shown in more than one visible view.
     */
    private fun chosen(title: String) = f.findText(title).single().isSelected

    private fun openEditor() {
        BoardActions.openBoardEditor(f.activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
        // Deserts is not chosen, so its appearance means the topic list has arrived from the
        // server and been laid out.
        f.waitFor { f.findText("Deserts").isNotEmpty() }
    }

    @Test
    fun customiseTopicsSendsTheChangeWithTheVersion() {
        openEditor()
        assertTrue(chosen("Alps") && chosen("Beaches"))
        assertFalse(chosen("Cities") || chosen("Deserts"))
        // Adds Cities and drops Alps, so the board should go from a, b to b, c, and the server
        // should move version 3 to 4 on accepting it.
        f.click("Cities")
        f.click("Alps")
        f.click("Done")
        // The sheet closes only after the update returns, so wait for that before reading the
        // toast and the board.
        f.waitFor { !f.activity.bottomSheetLayout.isSheetShowing }
        assertEquals("Updated", ShadowToast.getTextOfLatestToast())
        val board = board()
        assertEquals(listOf("t/b", "t/c"), board.subsections.map { it.remoteid })
        assertEquals(4, board.version)
    }

    @Test
    fun doneOnAFavouriteSendsTheBoardIdOfItsFetchedMeta() {
        // A favourite's meta carries no board id; its feed's meta does.
        val favourite = Section("sec/travel", "Travel")
        // Fetching fills the section from sec/travel's feed, which lists boardId b1; without the
        // wait the editor would open before that meta arrives.
        favourite.fetch()
        f.waitFor { !favourite.isFetching }
        BoardActions.openBoardEditor(f.activity, favourite, UsageEvent.MethodEventData.cover, "home_carousel")
        f.waitFor { f.findText("Deserts").isNotEmpty() }
        f.click("Deserts")
        f.click("Done")
        f.waitFor { !f.activity.bottomSheetLayout.isSheetShowing }
        // Deserts joining the existing two shows that the update reached board b1.
        assertEquals(listOf("t/a", "t/b", "t/d"), board().subsections.map { it.remoteid })
    }

    @Test
    fun doneRefreshesTheSectionOnScreen() {
        // The screen starts with a count of 1 for the feed's single post; the test passes only
        // once the refresh that Done triggers raises it above 1.
        val flipView = FlipView(f.activity)
        f.activity.setContentView(flipView)
        val screen = SectionScreen(f.activity, section, flipView)
        assertEquals(1, screen.count)
        openEditor()
        f.click("Deserts")
        f.click("Done")
        f.waitFor { screen.count > 1 }
    }

    @Test
    fun doneWithNothingChosenOrNothingChangedOrARefusal() {
        openEditor()
        // Deselecting both chosen topics leaves nothing chosen, so Done is refused with an error
        // toast and the sheet stays open, checked straight away with no wait.
        f.click("Alps")
        f.click("Beaches")
        f.click("Done")
        assertEquals(f.activity.getString(R.string.personalize_deselect_all_error_message), ShadowToast.getTextOfLatestToast())
        assertTrue(f.activity.bottomSheetLayout.isSheetShowing)

        // Reselecting both restores the original choice; Done then closes the sheet and the
        // server's version stays 3, so nothing was stored for an unchanged selection.
        f.click("Alps")
        f.click("Beaches")
        f.click("Done")
        assertFalse(f.activity.bottomSheetLayout.isSheetShowing)
        assertEquals(3, board().version)

        // Another device changes the board meanwhile: the version sent is now stale.
        openEditor()
        // Adds Deserts against version 3, which moves the server past the version 3 that the open
        // editor still holds.
        FlapClient.client.updateBoardAddAndRemoveSections("b1", listOf("t/d"), null, 3).toBlocking().single()
        f.click("Cities")
        f.click("Done")
        f.waitFor { ShadowToast.getTextOfLatestToast() == f.activity.getString(R.string.please_try_again_later) }
        assertTrue(f.activity.bottomSheetLayout.isSheetShowing)
        // The refused update leaves the other client's change as the board's topics, and the sheet
        // stays open so the user can retry.
        assertEquals(listOf("t/a", "t/b", "t/d"), board().subsections.map { it.remoteid })
    }

    @Test
    fun newBoardPreselectsTheSuggestedTopics() {
        // Marks the section as new so the editor starts from the preselected topics; in the data
        // only Cities has preselect set.
        section.isNewBoard = true
        openEditor()
        assertTrue(chosen("Cities"))
        f.click("Done")
        f.waitFor { !f.activity.bottomSheetLayout.isSheetShowing }
        assertEquals(listOf("t/a", "t/b", "t/c"), board().subsections.map { it.remoteid })
        // Done must clear the new-board flag after sending Alps, Beaches and Cities.
        assertFalse(section.isNewBoard)
    }

    @Test
    fun searchShowsEveryCategoryAndBackPutsChosenResultsFirst() {
        openEditor()
        val searchBar = f.activity.findViewById<SectionSearchBar>(R.id.topic_customize_search_bar)
        searchBar.requestFocus()
        // The query matches both Deserts and Desert camps; waiting on Desert camps, which lies
        // outside Travel, shows that results from every category have arrived.
        searchBar.setText("desert")
        f.waitFor { f.findText("Desert camps").isNotEmpty() }
        // Deserts must appear in exactly one visible view while the results show.
        assertEquals(1, f.findText("Deserts").size)
        f.click("Desert camps")
        // Back leaves search, and the cloud's adapter must then list the chosen result t/e first.
        f.click(f.activity.getString(R.string.back_button))
        val cloud = f.activity.findViewById<TopicPickerCloud>(R.id.topic_customize_picker)
        val topics = cloud.topicPickerAdapter!!.allTopics
        assertEquals("t/e", topics.first().remoteid)
        assertTrue(chosen("Desert camps"))
        f.click("Done")
        f.waitFor { !f.activity.bottomSheetLayout.isSheetShowing }
        assertEquals(listOf("t/a", "t/b", "t/e"), board().subsections.map { it.remoteid })
    }

    @Test
    fun overflowMenuRemovesTheSectionFromFavourites() {
        // Seeds three favourites in order on the server, so after a refresh the first favourite is
        // Travel.
        listOf("sec/travel" to "Travel", "sec/news" to "News", "sec/food" to "Food").forEachIndexed { i, (id, title) ->
            FlapClient.client.addFavorite(i + 1, id, title, null).toBlocking().single()
        }
        // Reloads favourites from the server; first() is sec/travel, which was added at position
        // 1.
        val favourite = FavoritesManager.clearAndRefreshFavorites().toBlocking().single().first()
        val sheet = ActionSheet(f.activity)
        // The board actions and the remove action go into one sheet; Remove is looked up in the
        // sheet dialog's own window.
        BoardActions.addBoardActions(sheet, f.activity, section, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        SectionActions.addRemoveAction(sheet, f.activity, favourite, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        sheet.show()
        findIn(sheet.dialog, f.activity.getString(R.string.remove_button)).performClick()
        // Removal finishes asynchronously; the two remaining favourites keep their order.
        f.waitFor { FavoritesManager.sections.size == 2 }
        assertEquals(listOf("sec/news", "sec/food"), FavoritesManager.sections.map { it.meta.remoteid })
        assertFalse(sheet.dialog.isShowing)

        // Edit home moves a favourite among the others.
        EditHomeFlow(f.activity, FavoritesManager.findSection("sec/food")!!, UsageEvent.MethodEventData.overflow_menu).start()
        // EditHomeFlow shows a new dialog; waiting until the latest dialog is no longer the sheet
        // makes the next lookup search the new one.
        f.waitFor { ShadowDialog.getLatestDialog() != sheet.dialog }
        findIn(ShadowDialog.getLatestDialog(), f.activity.getString(R.string.edit_home_move_left)).performClick()
        // Waits for the server's favourites version to reach 6, then fetches afresh to see Food
        // now ahead of News.
        f.waitFor { FavoritesManager.getFavoritesVersion() == 6 }
        assertEquals(listOf("sec/food", "sec/news"), FavoritesManager.fetchFavorites().toBlocking().single().map { it.meta.remoteid })
    }

    @Test
    fun sectionSwitcherClosesTheSheetAndOpensTheEditor() {
        val sheet = ActionSheet(f.activity)
        sheet.addAction("Travel") {}
        sheet.show()
        // The span is attached to text as it would be in a title and then clicked directly; it
        // must dismiss the sheet it was given and open the editor in the activity's bottom sheet.
        val span = SectionSwitcherSpan(f.activity, section, sheet)
        SpannableString("Travel").setSpan(span, 0, 6, 0)
        span.onClick(f.activity.window.decorView)
        assertFalse(sheet.dialog.isShowing)
        f.waitFor { f.findText("Deserts").isNotEmpty() }
        assertTrue(f.activity.bottomSheetLayout.isSheetShowing)
    }

    /**
     * Finds the one visible view with text in the dialog's window and returns it or its nearest
     * ancestor with a click listener, since the label may not handle clicks itself; first() throws
     * if the walk up reaches the window root without finding one.
     */
    private fun findIn(dialog: android.app.Dialog, text: String): android.view.View {
        val root = dialog.window!!.decorView
        return f.findText(text, root).single().let { v -> generateSequence(v as android.view.View) { it.parent as? android.view.View }.first { it.hasOnClickListeners() } }
    }
}
