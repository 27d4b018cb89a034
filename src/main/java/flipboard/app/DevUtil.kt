package flipboard.app

/** The app-wide switch for features still in development (ad blocking in web views); on unless turned off. */
object DevUtil {
    @JvmStatic
    var isEnabled = true
}
