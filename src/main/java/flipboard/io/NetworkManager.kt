package flipboard.io

import flipboard.service.FlipboardManager

/**
 * Placeholder in the settings branch only: the mobile data setting as the first commit's
 * NetworkManager keeps it (the io area joins the real object).
 */
object NetworkManager {
    var mobileDataSetting: String? = null
        private set
    private val connected = true
    private val wifi = false

    val isNetworkEnabled: Boolean
        get() = connected && (wifi || DISABLED != mobileDataSetting)

    init {
        setMobileData(FlipboardManager.instance.prefs.getString("mobile_data", ONDEMAND_VIDEO_ONLY))
    }

    fun setMobileData(setting: String?) {
        if (mobileDataSetting != setting) {
            mobileDataSetting = setting
            val prefs = FlipboardManager.instance.prefs
            if (setting != null && setting != ONDEMAND_VIDEO_ONLY) {
                prefs.edit().putString("mobile_data", setting).apply()
            } else {
                prefs.edit().remove("mobile_data").apply()
            }
        }
    }

    private const val DISABLED = "disabled"
    private const val ONDEMAND_VIDEO_ONLY = "ondemand_video_only"
}
