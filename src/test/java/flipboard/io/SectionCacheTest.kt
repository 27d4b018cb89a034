/*
 * Robolectric tests save a Section's items, sidebar groups and metadata through SectionCache, read
 * them back through its observable, direct and persister readers, and then clear them. The item
 * helper builds plain items, or group items with numbered subitems. The second test lowers the
 * shared MaxSavedItemCount setting and restores it in finally, because AppSettings outlives the
 * test.
 */
package flipboard.io

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.AppSettings
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The section caches on disk. */
@RunWith(RobolectricTestRunner::class)
class SectionCacheTest {

    /**
     * item("g", 2) gives a group g with children g1 and g2; without subitems the item stays plain.
     */
    private fun item(id: String, subitems: Int? = null) = FeedItem().apply {
        this.id = id
        if (subitems != null) {
            type = "group"
            // A count of zero gives the empty range 1..0, so the group has no children.
            items = (1..subitems).map { FeedItem().apply { this.id = "$id$it" } }
        }
    }

    @Test
    fun itemsSidebarAndMetaAreSavedReadAndCleared() {
        val section = Section(TocSection().apply { remoteid = "flipboard/topic/news"; title = "News" })
        section.items = listOf(item("a"), item("g", 2))
        section.sidebarGroups = listOf(SidebarGroup().apply { title = "More" })
        SectionCache.saveItemsToDisk(section)
        SectionCache.saveSidebarToDisk(section)
        SectionCache.saveMetaToDisk(section)

        val items = SectionCache.observeItems(section).toBlocking().first()
        assertEquals(listOf("a", "g"), items.map { it.id })
        // Subitems survive the round trip inside their group.
        assertEquals(listOf("g1", "g2"), items[1].items!!.map { it.id })
        var sidebar: List<SidebarGroup>? = null
        SectionCache.observeSidebar(section).subscribe { sidebar = it }
        // The sidebar arrives asynchronously, so the loop waits up to 50 rounds of 20 ms, idling
        // the main looper each time until the callback has run.
        repeat(50) { if (sidebar == null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        assertEquals("More", sidebar!!.single().title)
        // Metadata is stored under the section's remoteid.
        assertEquals("News", (SectionCache.metaPersister.get("flipboard/topic/news", TocSection::class.java) as TocSection).title)

        SectionCache.clearSection(section)
        assertTrue(SectionCache.loadItems(section).isEmpty())
        assertTrue(SectionCache.metaPersister.get("flipboard/topic/news", TocSection::class.java) == null)
    }

    @Test
    fun savedItemsStopAtTheCapCountingGroupsBySubitems() {
        val settings = AppSettings.getSettings()
        val cap = settings.MaxSavedItemCount
        settings.MaxSavedItemCount = 10
        try {
            val section = Section(TocSection().apply { remoteid = "capped" })
            section.items = listOf(item("a"), item("b"), item("c"), item("g", 8), item("d"))
            SectionCache.saveItemsToDisk(section)
            // Cap 10: a, b and c count 3; g adds 8 for 11, which passes the cap, so saving stops
            // there and d is dropped even though it alone would fit.
            assertEquals(listOf("a", "b", "c"), SectionCache.readItemsFromDisk("capped").map { it.id })
            section.items = listOf(item("a"), item("g", 9), item("d"))
            SectionCache.saveItemsToDisk(section)
            // a counts 1 and g adds 9 for exactly 10, so g is kept; d would make 11 and is
            // dropped.
            assertEquals(listOf("a", "g"), SectionCache.readItemsFromDisk("capped").map { it.id })
            // With the second argument false the cap is ignored and all three items are written.
            SectionCache.saveItemsToDisk(section, false)
            assertEquals(3, SectionCache.readItemsFromDisk("capped").size)
        } finally {
            settings.MaxSavedItemCount = cap
        }
    }
}
