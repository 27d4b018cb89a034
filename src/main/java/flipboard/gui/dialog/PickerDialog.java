/*
 * A dialog fragment that builds an AlertDialog from the title, choices and button texts set on it,
 * and passes item and button taps to its listener with the fragment as the argument. Set these
 * before the fragment creates its dialog, because onCreateDialog reads them only at that point.
 */
package flipboard.gui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/** A dialog with a title, an optional single-choice list and up to two buttons. */
public class PickerDialog extends BaseDialogFragment {
    public PickerDialogListener listener;
    private CharSequence[] choices;
    /**
     * -1 starts the list with no item checked.
     */
    private int checked = -1;
    /**
     * A value of zero here, or in either button id, leaves that part out of the dialog.
     */
    private int titleId;
    private int positiveId;
    private int negativeId;

    public void setChoices(CharSequence[] choices, int checked) {
        this.choices = choices;
        this.checked = checked;
    }

    public void setTitle(int titleId) {
        this.titleId = titleId;
    }

    public void setPositiveButton(int textId) {
        positiveId = textId;
    }

    public void setNegativeButton(int textId) {
        negativeId = textId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (choices != null) {
            // Picking an item checks it without closing the dialog. The listener receives the
            // item's position.
            builder.setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener may be unset. Each callback checks it when the tap happens, not
                    // when the dialog is created.
                    if (listener != null) {
                        listener.onItemSelected(PickerDialog.this, which);
                    }
                }
            });
        }
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveButtonClick(PickerDialog.this);
                    }
                }
            });
        }
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeButtonClick(PickerDialog.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
