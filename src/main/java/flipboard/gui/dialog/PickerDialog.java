package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/** A dialog with a title and up to two buttons that report to its listener. */
public class PickerDialog extends BaseDialogFragment {
    public PickerDialogListener listener;
    private int titleId;
    private int positiveId;
    private int negativeId;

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
        if (titleId != 0) builder.setTitle(titleId);
        if (positiveId != 0) builder.setPositiveButton(positiveId, (d, which) -> {
            if (listener != null) listener.onPositiveButtonClick(this);
        });
        if (negativeId != 0) builder.setNegativeButton(negativeId, (d, which) -> {
            if (listener != null) listener.onNegativeButtonClick(this);
        });
        return builder.create();
    }
}
