package flipboard.model.flapresponse

import flipboard.model.TocSection

/** The user's favourites with their version, as the server answers a favourites call. */
class FavoritesResponse {
    var success = false
    var results: List<TocSection>? = null
    var version = 0
}

/** The answer to adding a favourite: on failure, whether the maximum was reached and the server's list. */
class AddFavoritesResponse {
    var success = false
    var maxReached = false
    val favorites: FavoritesResponse? = null
}
