package flipboard.util

import flipboard.service.FlipboardManager

/** The rate-me prompt's state: its flip counter, and the reset that brings the prompt back. */
object RateUtil {
    @JvmStatic
    fun recordFlip() {
        val prefs = FlipboardManager.instance.prefs
        prefs.edit().putInt("rate_flip_count", prefs.getInt("rate_flip_count", 0) + 1).apply()
    }

    /** Forgets the user's answer and the count of prompts shown, so the prompt comes again. */
    @JvmStatic
    fun resetRateMe() {
        FlipboardManager.instance.prefs.edit().remove("rate_state").remove("rate_me_shown_count").apply()
    }
}
