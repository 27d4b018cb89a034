package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;

/** A dialog with a spinner and a message, shown while something runs. */
public class ProgressDialog extends BaseDialogFragment {
    public boolean indeterminate;
    private int messageId;

    public void setMessage(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setIndeterminate(indeterminate);
        if (messageId != 0) dialog.setMessage(getString(messageId));
        return dialog;
    }
}
