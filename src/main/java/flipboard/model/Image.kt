package flipboard.model

/** An item's picture: its URLs by size and its original size. */
class Image(var smallURL: String? = null, var largeURL: String? = null) {
    var original_width = 0
    var original_height = 0

    val largestUrl: String?
        get() = largeURL ?: smallURL
}
