package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/** Keeps how often each hint was shown, so hints stop after a while. */
class HintManager private constructor(private val prefs: SharedPreferences) {

    /** Forgets all hint usage, so each hint shows again. */
    fun clearUsage() {
        prefs.edit().clear().apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(): HintManager = HintManager(FlipboardManager.instance.context.getSharedPreferences("hints", Context.MODE_PRIVATE))
    }
}
