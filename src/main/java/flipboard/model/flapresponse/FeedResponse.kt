package flipboard.model.flapresponse

import flipboard.model.FeedItem
import flipboard.model.TocSection

/** One page of a section's feed: its items, the key of the next page and whether it is the last. */
class FeedResponse {
    var success = false
    var items: List<FeedItem>? = null
    var pageKey: String? = null
    var eof = false
    var section: TocSection? = null
}

/** The user's favourite sections with the version of the list. */
class FavoritesResponse {
    var success = false
    var results: List<TocSection>? = null
    var version = 0
}

/** The answer to a call that only succeeds or fails. */
class FlapObjectResult {
    var success = false
    var errormessage: String? = null
}
