package flipboard.activities;

import android.content.DialogInterface;

/**
 * Reopens the server list whenever the custom host dialog is dismissed, by Add or Cancel, so a new
 * host appears in it.
 */
final class SettingsFragment$6 implements DialogInterface.OnDismissListener {
    final SettingsFragment this$0;

    SettingsFragment$6(SettingsFragment this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.this$0.showServerDialog();
    }
}
