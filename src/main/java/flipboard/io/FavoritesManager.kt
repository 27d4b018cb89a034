package flipboard.io

import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.Observable

object FavoritesManager {

    /** The user's favourite sections from the server; none for an anonymous user. */
    fun fetchFavorites(): Observable<List<Section>> {
        if (FlipboardManager.instance.currentUser.isAnonymous()) {
            return Observable.just(listOf())
        }
        return FlapClient.client.getFavorites(0).map { r -> (r.results ?: emptyList()).map { Section(it) } }
    }
}
