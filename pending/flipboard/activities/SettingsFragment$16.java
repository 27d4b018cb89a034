package flipboard.activities;

import android.content.DialogInterface;

/**
 * Reopens the ad server list whenever the custom host dialog is dismissed, by Add or Cancel, so a
 * newly added host shows up.
 */
final class SettingsFragment$16 implements DialogInterface.OnDismissListener {
    final SettingsFragment this$0;

    SettingsFragment$16(SettingsFragment this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.this$0.showAdServerDialog();
    }
}
