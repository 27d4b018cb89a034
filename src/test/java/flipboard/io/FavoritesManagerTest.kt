/*
 * Tests `FavoritesManager` for a user signed in against the test server. `setUp` starts the
 * server, creates an account, sets it as the current user and clears the manager's cache, so each
 * test begins with an empty favourites list. Calls go through the manager's observables, blocked
 * on with `toBlocking()`. `updates` streams the lists the manager publishes.
 * `FavoritesEndpoints.maxFavorites` is shared state that the tests lower and `tearDown` restores
 * to 20.
 */
package flipboard.io

import flipboard.TestServer
import flipboard.model.TocSection
import flipboard.server.ApiServer
import flipboard.server.FavoritesEndpoints
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesException
import flipboard.service.Section
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in user's favourites against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class FavoritesManagerTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestServer.start()
        val record = server.accounts.create("fav@example.com", "secret", "Fav")
        FlipboardManager.instance.setUser(User().apply { uid = record.uid; session = server.accounts.openSession(record) })
        FavoritesManager.clearCache()
    }

    @After
    fun tearDown() {
        // Restored here as well, because a test that failed before its own reset would leave the
        // lower limit for later tests.
        FavoritesEndpoints.maxFavorites = 20
        server.stop()
    }

    /**
     * Builds a new `Section` on each call. `containsSection(section("b"))` finding "b" therefore
     * shows the match is not on the same instance.
     */
    private fun section(id: String) = Section(TocSection().apply { remoteid = id; title = "Title $id" })

    private fun ids(sections: List<Section>) = sections.map { it.meta.remoteid }

    @Test
    fun addListMoveRemove() {
        val updates = mutableListOf<List<Section>>()
        // Collects only list updates, ignoring other kinds of favourites update.
        FavoritesManager.updates.events().subscribe { if (it is FavoritesManager.FavoritesUpdate.SectionsUpdate) updates += it.sections }
        // The first fetch goes to the server and publishes one update, even for an empty list.
        assertEquals(emptyList<String>(), ids(FavoritesManager.fetchFavorites().toBlocking().first()))
        assertEquals(1, updates.size)
        FavoritesManager.addFavorite(section("a"), "test").toBlocking().first()
        val afterAdd = FavoritesManager.addFavorite(section("b"), "test").toBlocking().first()
        assertEquals(listOf("a", "b"), ids(afterAdd))
        assertTrue(afterAdd.all { it.isFavorite } && FavoritesManager.containsSection(section("b")))
        // Moving index 1 to 0 turns [a, b] into [b, a].
        assertEquals(listOf("b", "a"), ids(FavoritesManager.moveFavorite(1, 0).toBlocking().first()))
        assertEquals(listOf("a"), ids(FavoritesManager.removeFavorites(listOf(section("b")), "test").toBlocking().first()))
        assertEquals(listOf("a"), ids(updates.last()))

        // a cache at the saved version is used as it is: no request, no update
        val count = updates.size
        assertEquals(listOf("a"), ids(FavoritesManager.fetchFavorites().toBlocking().first()))
        assertEquals(count, updates.size)
    }

    @Test
    fun olderCacheIsRefetched() {
        FavoritesManager.addFavorite(section("a"), "test").toBlocking().first()
        val version = FavoritesManager.getFavoritesVersion()
        // Replaces the stored favourites with an empty list one version behind, so a fetch that
        // still returns [a] came from the server.
        FavoritesStore.store().put(FavoritesStore.key(), FavoritesWithVersion(listOf(), version - 1))
        assertEquals(listOf("a"), ids(FavoritesManager.fetchFavorites().toBlocking().first()))
    }

    @Test
    fun failedAddsKeepTheServersList() {
        FavoritesEndpoints.maxFavorites = 1
        FavoritesManager.addFavorite(section("a"), "test").toBlocking().first()
        try {
            // With a limit of 1, this second add has to fail.
            FavoritesManager.addFavorite(section("b"), "test").toBlocking().first()
            fail()
        } catch (e: RuntimeException) {
            // Accepts the exception either bare or as the cause of the `RuntimeException` that the
            // blocking call throws.
            assertTrue(e.cause is MaxFavoritesException || e is MaxFavoritesException)
        }
        FavoritesEndpoints.maxFavorites = 20
        // Clears the cache so the next add works from the server's list, where "a" already is.
        FavoritesManager.clearCache()
        try {
            FavoritesManager.addFavorite(section("a"), "test").toBlocking().first() // already there
            fail()
        } catch (e: IllegalStateException) {
        }
        // the server's list was stored before the failure
        assertEquals(listOf("a"), ids(FavoritesManager.fetchFavorites().toBlocking().first()))
        // The failed add still leaves cached values behind.
        assertFalse(FavoritesManager.getCachedValues().isEmpty())
    }
}
