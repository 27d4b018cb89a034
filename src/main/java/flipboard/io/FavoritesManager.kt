/*
 * Keeps the signed-in user's favorite sections, reading a versioned list from FavoritesStore and
 * asking FlapClient when the stored copy is missing or older than the saved version number.
 * Network results are written back to the store with their version, then mapped onto Section
 * objects reused from the user, from the in-memory sections set, or newly built. After the server
 * replies, add, remove and move drop the stored list and fetch it again, unless add reports a
 * failure. Subscribers of updates hear about lists that came from the network.
 */
package flipboard.io

import flipboard.json.TypeCapture
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesException
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.events.EventChannel
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

object FavoritesManager {

    /** Represents a change in the user's favorites, that should be reflected in the UI. */
    sealed class FavoritesUpdate {

        /** A list of favorites was fetched (or otherwise updated) and should be displayed in the UI. */
        class SectionsUpdate(val sections: List<Section>) : FavoritesUpdate()

        /** A section was added to the user's favorites */
        class SectionAdded(val remoteId: String) : FavoritesUpdate()

        /** A section was removed from the user's favorites */
        class SectionRemoved(val remoteId: String) : FavoritesUpdate()
    }

    /** Stream of changes to the user's favorites. */
    val updates = EventChannel<FavoritesUpdate>()

    /**
     * In-memory Section objects handed out by fetchFavorites, reused by remote id so repeated
     * fetches return the same instances; it grows only in fetchFavorites and shrinks in
     * removeFavorites and clearCache.
     */
    var sections = emptySet<Section>()

    /**
     * Drops the cached favorites and fetches them again.
     */
    fun clearAndRefreshFavorites(): Observable<List<Section>> {
        // Removing only the list entry keeps the saved version, so the following fetch finds no
        // stored value and always goes to the network.
        FavoritesStore.store().remove(FavoritesStore.key())
        return fetchFavorites()
    }

    /**
     * Clear the cached user's favorites list. Requires a refresh to get the data again.
     */
    fun clearCache() {
        // This also removes the saved version, so getFavoritesVersion returns 0 afterwards.
        FavoritesStore.store().clear()
        sections = emptySet()
    }

    fun getFavoritesVersion(): Int {
        // A version that was never saved reads as null and is reported as 0.
        val version = FavoritesStore.store().get(FavoritesStore.versionKey(), Int::class.java) as Int?
        return version ?: 0
    }

    fun saveFavoritesVersion(version: Int) {
        val key = FavoritesStore.versionKey()
        FavoritesStore.store().put(key, version)
    }

    /**
     * Fetches the Favorites from a local store. If its missing or outdated it'll hit the network
     * to update it.
     */
    fun fetchFavorites(): Observable<List<Section>> {
        // Anonymous users get an empty list without touching the store or the network.
        if (FlipboardManager.instance.currentUser.isAnonymous()) {
            return Observable.just(listOf())
        }

        // wasn't only from cache
        var fromNetwork = false

        // The stored list is read on an I/O thread; any read or cast failure is logged and treated
        // as nothing stored, which forces the network path below.
        return ObservableUtil.subscribeOnIo(Observable.fromCallable {
            val type = object : TypeCapture<FavoritesWithVersion>() {}.type
            try {
                val stored = FavoritesStore.store().get(FavoritesStore.key(), type) as FavoritesWithVersion?
                // fail here if the stored list holds anything but sections
                stored?.value?.forEach { it as TocSection }
                return@fromCallable stored
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        })
                .flatMap { fwv ->
                    if (fwv?.value != null && fwv.version >= getFavoritesVersion()) {
                        // The stored list is used only when its version is at least the saved one:
                        // stored 5 against saved 5 comes from the cache, while saved 6 goes to the
                        // network.
                        Observable.just(fwv.value!!)
                    } else {
                        // On the network path a null result list falls back to the stale stored
                        // list, then to an empty list, so the caller still gets a list.
                        FlapClient.client.getFavorites(getFavoritesVersion())
                                .doOnNext { r ->
                                    // result was null, don't update your cache.
                                    // Nor when a newer list came in while this one was on its way.
                                    if (r.results != null && r.version >= getFavoritesVersion()) {
                                        FavoritesStore.store()
                                                .put(FavoritesStore.key(),
                                                        FavoritesWithVersion(r.results, r.version))
                                        saveFavoritesVersion(r.version)
                                        // Only a list the server sent and that was stored triggers
                                        // the SectionsUpdate below; cache hits stay silent.
                                        fromNetwork = true
                                    }
                                }
                                .map { r -> r.results ?: fwv?.value ?: emptyList() }
                    }

                }.map { sections ->
                    // Two fetches at once on I/O threads must not both miss a section and make two.
                    synchronized(this@FavoritesManager) { sections.map { section ->
                        var s = FlipboardManager.instance.currentUser.findSection(section.remoteid)
                        // Lookup order is the user's own sections, then earlier favorites, then a
                        // new Section built from the stored entry.
                        if (s == null) {
                            s = this@FavoritesManager.sections.find { cached -> cached.meta.remoteid == section.remoteid }
                        }

                        if (s == null) {
                            s = Section(section)
                        }
                        // Recording the chosen Section lets a later fetch reuse it by remote id.
                        this@FavoritesManager.sections += s
                        s
                    } }
                }
                .doOnNext { sections ->
                    sections.forEach { s ->
                        s.isFavorite = true
                    }

                    // Cache hits emit nothing here; loadFavorites emits its own update instead.
                    if (fromNetwork) {
                        FavoritesManager.updates.emit(
                                FavoritesManager.FavoritesUpdate.SectionsUpdate(
                                        sections))
                    }
                }
    }

    /**
     * The event is logged before the request, which carries the saved version with the section's
     * id, title and image; a successful reply is followed by a full refresh.
     */
    fun addFavorite(sectionToAdd: Section, from: String): Observable<List<Section>> {
        trackFavoriteEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        return ObservableUtil.subscribeOnIo(FlapClient.client.addFavorite(
                        getFavoritesVersion(), sectionToAdd.meta.remoteid, sectionToAdd.title(), sectionToAdd.meta.imageUrl))
                // on failure keep the favorites sent back by the server, then fail
                .doOnNext { r: AddFavoritesResponse ->
                    if (!r.success) {
                        // A rejected add may carry the server's current list, which is stored with
                        // its version so the next fetch can serve it from the cache.
                        if (r.favorites != null) {
                            FavoritesStore.store()
                                    .put(FavoritesStore.key(),
                                            FavoritesWithVersion(r.favorites.results,
                                                    r.favorites.version))
                            saveFavoritesVersion(r.favorites.version)
                        }
                        // Throwing inside doOnNext turns the reply into an error, so the refresh
                        // below never runs; MaxFavoritesException lets callers tell the limit
                        // apart from other failures.
                        throw if (r.maxReached) {
                            MaxFavoritesException()
                        } else {
                            IllegalStateException()
                        }
                    }
                }
                // refresh favs
                .flatMap { clearAndRefreshFavorites() }
    }

    /**
     * ad_id is set only for positive ids, while ad_type and referring_section_id are always set.
     */
    private fun trackFavoriteEvent(section: Section, action: UsageEvent.EventAction, from: String) {
        val event = UsageEvent.create(
                action,
                UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.section_id] = section.meta.remoteid
        event[UsageEvent.CommonEventData.nav_from] = from
        event[UsageEvent.CommonEventData.type] = section.meta.feedType
        if (section.adId > 0) {
            event[UsageEvent.CommonEventData.ad_id] = section.adId
        }
        event[UsageEvent.CommonEventData.ad_type] = section.adType
        event[UsageEvent.CommonEventData.referring_section_id] = section.referringSectionId
        event.submit()
    }

    /**
     * One unfavorite event is logged per section and all ids go out in a single request;
     * sectionsToRemove is iterated up to three times, so it must be re-iterable.
     */
    fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
        for (section in sectionsToRemove) {
            trackFavoriteEvent(section, UsageEvent.EventAction.unfavorite, from)
        }

        val ids = sectionsToRemove.asSequence().map { it.meta.remoteid }.toList()

        return ObservableUtil.subscribeOnIo(FlapClient.client.removeFavorites(getFavoritesVersion(), ids))
                .doOnNext { r ->
                    if (r.success) {
                        sectionsToRemove.forEach {
                            // The sections are dropped from the in-memory set before the refresh,
                            // since fetchFavorites only ever adds to it.
                            this.sections -= it
                        }
                    }
                }
                .flatMap { clearAndRefreshFavorites() }
    }

    /**
     * Positions are passed as given; the new order is read back through a full refresh rather than
     * applied locally.
     */
    fun moveFavorite(fromPosition: Int, toPosition: Int): Observable<List<Section>> {
        return ObservableUtil.subscribeOnIo(FlapClient.client.moveFavorite(getFavoritesVersion(), fromPosition, toPosition))
                .flatMap { clearAndRefreshFavorites() }
    }

    /**
     * Fire-and-forget: fetches from the network, stores the list and its version, then reruns
     * fetchFavorites, which now matches the saved version and reads the cache, and emits that
     * result itself.
     */
    fun loadFavorites() {
        ObservableUtil.subscribeOnIo(FlapClient.client.getFavorites(getFavoritesVersion()))
                .doOnNext { r ->
                    if (r.results == null) {
                        // A null result leaves the store untouched and emits nothing.
                        return@doOnNext
                    }
                    val store = FavoritesStore.store()
                    store.put(FavoritesStore.key(),
                            FavoritesWithVersion(r.results, r.version))
                    saveFavoritesVersion(r.version)

                    fetchFavorites()
                            .doOnNext { sections ->
                                FavoritesManager.updates.emit(
                                        FavoritesManager.FavoritesUpdate.SectionsUpdate(
                                                sections))
                            }
                            .subscribe(NoopSubscriber())
                }
                .subscribe(NoopSubscriber())
    }

    /**
     * Both lookups search only the in-memory set, so they find nothing until a fetch has run.
     */
    fun findSection(sectionId: String): Section? {
        return sections.find { section -> section.hasId(sectionId) }
    }

    fun containsSection(section: Section): Boolean {
        return sections.any { favorite -> favorite.isSameSection(section) }
    }

    /**
     * Every store entry is returned, the saved version included.
     */
    fun getCachedValues(): Map<String, Any> {
        return FavoritesStore.store().getAll()
    }
}
