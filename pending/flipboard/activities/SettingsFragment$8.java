package flipboard.activities;

import android.content.DialogInterface;

/**
 * Default button. Stores the build's own appVersion, dropping any override, and offers a restart.
 */
final class SettingsFragment$8 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;

    SettingsFragment$8(SettingsFragment this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.this$0.saveAppVersion(SettingsFragment.appVersion);
    }
}
