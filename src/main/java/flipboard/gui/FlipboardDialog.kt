/*
 * Wraps an AlertDialog.Builder. create sets the title and message. addButton and addCancelButton
 * put the positive and negative buttons on that same builder and return the dialog for chaining.
 * show builds and shows it.
 */
package flipboard.gui

import android.app.Activity
import android.app.AlertDialog

/** A dialog with a title, a message, an action button and a cancel button. */
class FlipboardDialog private constructor(private val activity: Activity, private val builder: AlertDialog.Builder) {

    fun addButton(textResId: Int, action: () -> Unit): FlipboardDialog {
        builder.setPositiveButton(textResId) { _, _ -> action() }
        return this
    }

    fun show() {
        // Nothing is shown while the activity is finishing; the builder keeps its setup.
        if (!activity.isFinishing) builder.show()
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity, titleResId: Int, messageResId: Int) =
            FlipboardDialog(activity, AlertDialog.Builder(activity).setTitle(titleResId).setMessage(messageResId))

        @JvmStatic
        fun addCancelButton(dialog: FlipboardDialog, textResId: Int): FlipboardDialog {
            dialog.builder.setNegativeButton(textResId, null)
            return dialog
        }
    }
}
