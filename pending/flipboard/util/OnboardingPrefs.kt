package flipboard.util

import flipboard.service.FlipboardManager

object OnboardingPrefs {
    fun putIntPref(key: String, value: Int) {
        FlipboardManager.getSharedPrefs().edit().putInt(key, value).apply()
    }

    /**
     * The state is always at least 1. A missing value defaults to 1, and stored values of zero or
     * below are reset to 1 and saved.
     */
    val onboardingState: Int
        get() {
            var onboardingState = FlipboardManager.getSharedPrefs().getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
            if (onboardingState <= 0) {
                putIntPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
                onboardingState = 1
            }
            return onboardingState
        }
}
