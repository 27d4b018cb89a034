package flipboard.app.flipping

/** Events of a flipping view. */
object FlipEvents {

    enum class FlipEventType { FLIP_STARTED, FLIP_FINISHED }

    class FlipEvent(val type: FlipEventType)
}
