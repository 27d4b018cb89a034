package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;

final class SettingsFragment$21 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$input;

    SettingsFragment$21(SettingsFragment this$0, FLEditText val$input) {
        super();
        this.this$0 = this$0;
        this.val$input = val$input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Stores the text as typed; an empty entry is saved as "". updateSummary ignores this key,
        // so the summary does not change.
        this.this$0.prefs.edit().putString("flipmag2_url", String.valueOf(this.val$input.getText())).apply();
        this.this$0.updatePreference("flipmag2_url");
    }
}
