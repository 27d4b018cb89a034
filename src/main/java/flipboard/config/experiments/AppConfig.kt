package flipboard.config.experiments

import flipboard.service.FlipboardManager

/** Experiment switches, read from the preference store; the continue flow and the login headers are on unless set off. */
object AppConfig {
    const val PREF_CONTINUE_FLOW = "experiment_login_continue_flow"
    const val PREF_FULL_SCREEN_LOGIN = "experiment_full_screen_login"
    const val PREF_LOGIN_HEADERS = "experiment_login_headers"
    const val PREF_GET_STARTED = "experiment_get_started"

    private fun isOn(key: String, default: Boolean = false) = FlipboardManager.instance.prefs.getBoolean(key, default)

    /** The email page first asks for the address, then for a login or a sign-up password. */
    @JvmStatic
    fun useContinueFlow(): Boolean = isOn(PREF_CONTINUE_FLOW, true)

    @JvmStatic
    fun useFullScreenLogin(): Boolean = isOn(PREF_FULL_SCREEN_LOGIN)

    @JvmStatic
    fun showLoginHeaders(): Boolean = isOn(PREF_LOGIN_HEADERS, true)

    @JvmStatic
    fun isGetStartedEnabled(): Boolean = isOn(PREF_GET_STARTED)
}
