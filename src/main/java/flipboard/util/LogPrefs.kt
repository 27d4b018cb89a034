/*
 * Exposes the private logs SharedPreferences, created on first access.
 */
package flipboard.util

import android.content.SharedPreferences

object LogPrefs {
    @JvmStatic
    val logPrefs: SharedPreferences by lazy(LogPrefsLoader.instance)
}
