package flipboard.io

import flipboard.model.FavoritesResponse
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

/** The user's favourite sections (the home screen's sections), kept in order with their version. */
object FavoritesManager {

    var sections: List<Section> = emptyList()

    private var version = 0

    fun getFavoritesVersion(): Int = version

    private fun apply(r: FavoritesResponse): List<Section> {
        if (!r.success) throw IllegalStateException("favourites change refused")
        version = r.version
        val byId = sections.associateBy { it.meta.remoteid }
        sections = r.results.orEmpty().map { byId[it.remoteid] ?: Section(it) }
        return sections
    }

    fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
        sectionsToRemove.forEach {
            UsageEvent.create(UsageEvent.EventAction.unfavorite, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, it.meta.remoteid)
                .set(UsageEvent.CommonEventData.nav_from, from).submit()
        }
        val ids = sectionsToRemove.map { it.meta.remoteid }
        return ObservableUtil.subscribeOnIo(FlapClient.client.removeFavorites(getFavoritesVersion(), ids)).map { apply(it) }
    }

    fun moveFavorite(fromPosition: Int, toPosition: Int): Observable<List<Section>> =
        ObservableUtil.subscribeOnIo(FlapClient.client.moveFavorite(getFavoritesVersion(), fromPosition, toPosition)).map { apply(it) }

    fun findSection(sectionId: String): Section? = sections.find { it.meta.remoteid == sectionId }
}
