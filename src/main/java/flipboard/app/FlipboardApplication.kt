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
    }

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardApplication
    }
}
