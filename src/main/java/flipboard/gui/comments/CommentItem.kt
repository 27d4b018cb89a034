package flipboard.gui.comments

import flipboard.model.Commentary

/** A comment as the comments list shows it; a hidden one shows once the user reveals it. */
class CommentItem(val commentary: Commentary) {
    var revealed = false

    val isShown: Boolean
        get() = !commentary.hidden || revealed
}
