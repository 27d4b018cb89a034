package flipboard.io

import flipboard.model.TocSection

/** The user's favourites as last fetched, with the server's version of the list. */
class FavoritesWithVersion(val value: List<TocSection>?, val version: Int)
