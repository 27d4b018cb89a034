package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/** What a picker dialog's buttons do; each does nothing unless overridden. */
public abstract class PickerDialogListener {
    public void onPositiveButtonClick(DialogFragment dialog) {
    }

    public void onNegativeButtonClick(DialogFragment dialog) {
    }
}
