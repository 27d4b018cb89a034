/*
 * Persists per-section feed items, sidebar groups and metadata as JSON, each kind in its own
 * directory under the app cache and keyed by the section's remote id. The three DiskPersister
 * instances are built lazily, creating their directories on first use. Save and read calls accept
 * a null section and then write nothing or return an empty list. clearSection removes one key from
 * all three stores and clearAll empties them. observeItems and observeSidebar wrap the reads in
 * Observables that run on the I/O scheduler.
 */
package flipboard.io

import flipboard.app.AppInfo
import flipboard.json.JsonFileSerializer
import flipboard.json.TypeCapture
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.AppSettings
import flipboard.service.Section
import flipboard.toolbox.BuildDates
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.persist.DiskPersister
import rx.Observable
import java.io.File

object SectionCache {
    private val itemCacheName = "item-cache"
    private val sidebarCacheName = "sidebar-cache"
    private val metaCacheName = "meta-cache"

    /**
     * Built on first access; mkdir leaves an existing directory in place.
     */
    private val itemPersister by lazy {
        val dir = File(AppInfo.getInstance().cacheDir, itemCacheName)
        dir.mkdir()
        DiskPersister(dir, JsonFileSerializer())
    }

    private val sidebarPersister by lazy {
        val dir = File(AppInfo.getInstance().cacheDir, sidebarCacheName)
        dir.mkdir()
        DiskPersister(dir, JsonFileSerializer())
    }

    /**
     * Unlike the other two this persister is public; saveMetaToDisk writes it and clearSection and
     * clearAll remove from it.
     */
    val metaPersister by lazy {
        val dir = File(AppInfo.getInstance().cacheDir, metaCacheName)
        dir.mkdir()
        DiskPersister(dir, JsonFileSerializer())
    }

    /**
     * Save items to disk based on [section].
     * The section's remoteid is used as the key.
     */
    @JvmOverloads
    fun saveItemsToDisk(section: Section?, limitItems: Boolean = true) {
        trackUsage("ItemCache:saveItemsToDisk")
        // A section with no items writes nothing, so a list cached earlier for that id stays on
        // disk.
        if (section != null && !section.items.isEmpty()) {
            val itemsToWrite = mutableListOf<FeedItem>()
            val maxLength = AppSettings.getSettings().MaxSavedItemCount

            // A group counts as its subitem count, or 1 without subitems, and the loop stops at
            // the first item that pushes the total past MaxSavedItemCount: with a limit of 10,
            // items counting 4, 5 and 3 keep the first two (total 9) and drop the rest.
            if (limitItems) {
                // Limit how many items are written to disk
                var length = 0
                for (item in section.items) {
                    if (item.isGroup) {
                        val subitems = item.items
                        length += if (subitems == null) 1 else subitems.size
                    } else {
                        length += 1
                    }
                    if (length > maxLength) {
                        break
                    }
                    itemsToWrite.add(item)
                }
            } else {
                for (item in section.items) {
                    itemsToWrite.add(item)
                }
            }
            // This replaces any earlier list stored for the same remote id.
            itemPersister.put(section.meta.remoteid, itemsToWrite)
        }
    }

    /**
     * Clear all data from cache for [section].
     */
    fun clearSection(section: Section?) {
        trackUsage("ItemCache:clear")
        if (section != null) {
            itemPersister.remove(section.meta.remoteid)
            sidebarPersister.remove(section.meta.remoteid)
            metaPersister.remove(section.meta.remoteid)
        }
    }

    fun loadItems(section: Section?): List<FeedItem> = if (section == null) arrayListOf() else readItemsFromDisk(section.meta.remoteid)

    fun readItemsFromDisk(remoteId: String?): List<FeedItem> {
        trackUsage("ItemCache:readItemsFromDisk")
        val type = object : TypeCapture<ArrayList<FeedItem>>() {}.type
        // The ArrayList type from TypeCapture lets the serializer rebuild FeedItem elements; a
        // null id or a null read yields an empty list.
        return (if (remoteId != null) itemPersister.get(remoteId, type) as List<FeedItem>? else null) ?: emptyList()
    }

    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // The read runs on the I/O scheduler when subscribed; unlike observeSidebar no switch to
        // the main thread is applied.
        return ObservableUtil.subscribeOnIo(Observable.from(arrayOf(section)))
                .map { latestSection -> loadItems(latestSection) }
    }

    fun saveSidebarToDisk(section: Section?) {
        trackUsage("ItemCache:saveSidebarToDisk")
        if (section != null) {
            sidebarPersister.put(section.meta.remoteid, section.sidebarGroups)
        }
    }

    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        // Sidebar groups are read on the I/O scheduler and delivered on the main thread, empty
        // when nothing is stored.
        return ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(Observable.from(arrayOf(section))
                .map { latestSection ->
                    val type = object : TypeCapture<ArrayList<SidebarGroup>>() {}.type
                    (if (latestSection != null) sidebarPersister.get(
                            latestSection.meta.remoteid, type) as List<SidebarGroup>? else null) ?: emptyList()
                }))
    }

    /**
     * Any exception from BuildDates.check is swallowed so the cache operation goes on regardless.
     */
    private fun trackUsage(thing: String) {
        try {
            BuildDates.check(thing)
        } catch (ignored: Exception) {
        }
    }

    fun saveMetaToDisk(section: Section?) {
        trackUsage("ItemCache:saveMetaToDisk")
        if (section != null) {
            metaPersister.put(section.meta.remoteid, section.meta)
        }
    }

    /**
     * Unlike clearSection this empties every key in all three stores.
     */
    fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }
}
