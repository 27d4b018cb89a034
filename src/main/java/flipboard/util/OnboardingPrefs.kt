/*
 * Reads and writes integer onboarding preferences in the FlipboardManager shared preferences, and
 * apply() saves each edit asynchronously.
 */
package flipboard.util

import flipboard.service.FlipboardManager

object OnboardingPrefs {
    @JvmStatic
    fun putIntPref(key: String, value: Int) {
        FlipboardManager.instance.prefs.edit().putInt(key, value).apply()
    }

    val onboardingState: Int
        get() {
            var onboardingState = FlipboardManager.instance.prefs.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
            // A missing value reads as 1, and zero or negative stored values are reset to 1 and
            // written back.
            if (onboardingState <= 0) {
                putIntPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
                onboardingState = 1
            }
            return onboardingState
        }
}
