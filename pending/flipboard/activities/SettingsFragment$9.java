package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;

/**
 * Done button of the app version dialog.
 */
final class SettingsFragment$9 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$input;
    final String val$suffix;

    SettingsFragment$9(SettingsFragment this$0, FLEditText val$input, String val$suffix) {
        super();
        this.this$0 = this$0;
        this.val$input = val$input;
        this.val$suffix = val$suffix;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String newValue = this.val$input.getText().toString().trim().replace(" ", "");
        // Entering the build's numeric version clears the override. Otherwise the suffix is kept:
        // "4.2" with suffix "-beta" is stored as "4.2-override-beta".
        if (SettingsFragment.baseVersion.equals(newValue)) {
            this.this$0.saveAppVersion(SettingsFragment.appVersion);
        } else {
            newValue = newValue + "-override" + this.val$suffix;
            this.this$0.saveAppVersion(newValue);
        }

    }
}
