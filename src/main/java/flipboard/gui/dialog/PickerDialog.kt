package flipboard.gui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

/** What a PickerDialog tells its user. */
open class PickerDialogListener {
    open fun onItemSelected(dialog: DialogFragment, which: Int) {}
}

/** A dialog with a single-choice list; the choice goes to [listener]. */
open class PickerDialog : DialogFragment() {

    @JvmField
    var listener: PickerDialogListener? = null
    private var choices: Array<String> = emptyArray()
    private var checked = -1

    fun setChoices(choices: Array<String>, checked: Int) {
        this.choices = choices
        this.checked = checked
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setSingleChoiceItems(choices, checked) { _, which -> listener?.onItemSelected(this, which) }
            .create()
}
