package flipboard.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import flipboard.service.FlipboardManager

/** The app's Application: makes the app-wide singletons once the process starts. */
class FlipboardApplication : Application() {

    lateinit var handler: Handler
    lateinit var uiThread: Thread

    override fun onCreate() {
        super.onCreate()
        instance = this
        handler = Handler(Looper.getMainLooper())
        uiThread = Looper.getMainLooper().thread
        FlipboardManager.instance = FlipboardManager(this)
        startIo()
    }

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardApplication
    }

    /** App upkeep and the app-wide services: network, usage upload, config, JSON converter, leak watching. */
    private fun startIo() {
        val prefs = FlipboardManager.instance.prefs
        AppInfo.upgradePreferences(prefs)
        AppInfo.checkVersionUpgrade()
        AppInfo.applyFontScale()
        com.flipboard.json.JsonConverter.converter = AppInfo.JsonSerializer()
        AppInfo.leakWatcher = com.squareup.leakcanary.LeakCanary.install(this)
        flipboard.io.NetworkManager.registerConnectivityReceiver(this)
        flipboard.service.FlapClient.client.httpClient = flipboard.io.NetworkManager.client
        val usageManager = flipboard.usage.FlipboardUsageManager(this)
        flipboard.toolbox.usage.UsageEvent.submitter = { usageManager.submit(it) }
        flipboard.io.NetworkManager.addConnectivityObserver(flipboard.toolbox.ConnectivityObserver { _, online, _ ->
            if (online) usageManager.networkBecameAvailable()
        })
        // The network pauses while no activity is started; the config is fetched each time the app comes back.
        flipboard.toolbox.EventBus.instance.register(this, {
            flipboard.io.NetworkManager.unpause()
            flipboard.service.AppSettings.refresh()
        }, { flipboard.io.NetworkManager.pause() })
    }
}
