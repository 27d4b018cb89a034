package flipboard.io

/** The connection state the app knows. */
object NetworkManager {

    /** Assuming connected until told otherwise. */
    private var connected = true
    private var paused = false
    private var wifi = false

    /** Returns true if connected. */
    val isNetworkEnabled: Boolean
        get() = connected

    @Synchronized
    fun updateConnectionState(connected: Boolean, paused: Boolean, isWifi: Boolean) {
        this.connected = connected
        this.paused = paused
        this.wifi = isWifi
    }
}
