package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/** Hears a PickerDialog: the item chosen and the buttons pressed. */
public abstract class PickerDialogListener {
    public void onItemSelected(DialogFragment dialog, int which) {
    }

    public void onPositiveButtonClick(DialogFragment dialog) {
    }

    public void onNegativeButtonClick(DialogFragment dialog) {
    }
}
