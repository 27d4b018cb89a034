package flipboard.app

object AppInfo {
    @JvmField
    val instance: AppInfo = this

    @JvmStatic
    fun getInstance(): FlipboardApplication = FlipboardApplication.instance
}
