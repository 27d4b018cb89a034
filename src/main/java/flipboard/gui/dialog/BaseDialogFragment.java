package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/** Base of the app's dialogs. */
public class BaseDialogFragment extends DialogFragment {
    public boolean cancelable = true;

    @Override
    public void onStart() {
        setCancelable(cancelable);
        super.onStart();
    }
}
