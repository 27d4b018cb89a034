package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import flipboard.app.AppInfo

/**
 * Shared lazy initializer that opens the private "logs" preferences. AppInfo must be available by
 * the first call.
 */
internal class LogPrefsLoader : () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        val appInfo = AppInfo.getInstance()
        return appInfo.getSharedPreferences("logs", Context.MODE_PRIVATE)
    }
    
    companion object {
        @JvmField
        val instance = LogPrefsLoader()
    }
}
