/*
 * Shows toasts at once: plain messages for a short time and errors for a long time.
 */
package flipboard.gui

import android.content.Context
import android.widget.Toast

/** Short messages shown over the app. */
object Toasts {
    @JvmStatic
    fun showMessage(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    @JvmStatic
    fun showError(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
