package flipboard.model

/** The comments on items, one page at a time. */
class CommentaryResult {
    var items: List<Item> = emptyList()

    /** One item's comments: this page of them, how many there are and the key of the next page. */
    class Item {
        var id: String? = null
        var commentCount: Int = 0
        var commentary: List<Commentary> = emptyList()
        var pageKey: String? = null
    }
}

class Commentary {
    var id: String? = null
    var authorDisplayName: String? = null
    var text: String? = null
    /** Hidden comments show only after the user asks for them. */
    var hidden: Boolean = false
}
