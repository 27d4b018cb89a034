package flipboard.toolbox.visibility

/** A view told by the page that holds it when it comes on or goes off screen. */
interface OnScreenListener {
    fun onScreenChanged(onScreen: Boolean)
}
