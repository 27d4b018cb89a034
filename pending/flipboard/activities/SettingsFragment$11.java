package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;

/**
 * Done button of the FlipMag proxy dialog.
 */
final class SettingsFragment$11 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$input;

    SettingsFragment$11(SettingsFragment this$0, FLEditText val$input) {
        super();
        this.this$0 = this$0;
        this.val$input = val$input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The value is trimmed and all spaces are removed. An empty entry is stored as "", not
        // removed.
        String newValue = this.val$input.getText().toString().trim().replace(" ", "");
        this.this$0.prefs.edit().putString("flipmag_proxy_server", newValue).apply();
        this.this$0.summaryListener.onPreferenceChange(this.this$0.findPreference("flipmag_proxy_server"), newValue);
    }
}
