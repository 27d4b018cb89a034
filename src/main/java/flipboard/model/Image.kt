package flipboard.model

/** An item's image. */
class Image {
    var largeURL: String? = null
    var original_width: Int = 0
    var original_height: Int = 0
}
