package flipboard.util

import flipboard.service.FlipboardManager

/** Keeps the state of the "rate this app" prompt. */
object RateUtil {
    /** Forgets the user's answer and the count of prompts shown, so the prompt comes again. */
    @JvmStatic
    fun resetRateMe() {
        FlipboardManager.instance.prefs.edit().remove("rate_state").remove("rate_me_shown_count").apply()
    }
}
