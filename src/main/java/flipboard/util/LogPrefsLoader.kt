/*
 * Function object that opens the app's private logs SharedPreferences; its shared instance serves
 * as the lazy initializer for LogPrefs.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import flipboard.app.AppInfo

internal class LogPrefsLoader : () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        return AppInfo.getInstance().getSharedPreferences("logs", Context.MODE_PRIVATE)
    }
    
    companion object {
        @JvmField
        val instance = LogPrefsLoader()
    }
}
