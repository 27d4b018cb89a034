/*
 * Stand-in for the help desk SDK (a third-party service that can't be had): it only tells the user
 * that support is not available in this build.
 */
package flipboard.util

import android.app.Activity
import android.widget.Toast
import flipboard.app.R

object HelpshiftHelper {
    @JvmStatic
    fun openSupport(activity: Activity, from: String) {
        Toast.makeText(activity, R.string.support_not_available, Toast.LENGTH_SHORT).show()
    }
}
