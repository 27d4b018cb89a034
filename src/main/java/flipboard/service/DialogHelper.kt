/*
 * Shows a one-button alert dialog, unless the activity is already finishing.
 */
package flipboard.service

import android.app.Activity
import android.app.AlertDialog
import flipboard.app.R

object DialogHelper {
    /** Shows a message with an OK button. */
    @JvmStatic
    fun showAlert(activity: Activity, title: String?, message: String?, cancelable: Boolean) {
        // A finishing activity's window may already be gone, so no dialog is shown for it.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.ok_button, null)
            .show()
    }
}
