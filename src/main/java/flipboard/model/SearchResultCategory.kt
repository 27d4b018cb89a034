package flipboard.model

/** One category of search results, e.g. the topics whose titles match. */
class SearchResultCategory {
    var category: String? = null
    var searchResultItems: List<SearchResultItem> = emptyList()
}

class SearchResultItem {
    var remoteid: Any? = null
    var title: String? = null
}

class SearchResponse {
    var searchResultCategories: List<SearchResultCategory>? = null
}
