package flipboard.gui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Base of the app's dialog fragments. */
public class BaseDialogFragment extends DialogFragment {
    /** Whether back or a tap outside closes the dialog; read when the dialog is created. */
    public boolean cancelable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(cancelable);
    }
}
