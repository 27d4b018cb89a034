package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;

final class SettingsFragment$24 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$input;

    SettingsFragment$24(SettingsFragment this$0, FLEditText val$input) {
        super();
        this.this$0 = this$0;
        this.val$input = val$input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Saves the raw text. A blank entry is stored as "" and shows as an empty summary instead
        // of "Not overridden".
        this.this$0.prefs.edit().putString("order_override", String.valueOf(this.val$input.getText())).apply();
        this.this$0.updatePreference("order_override");
    }
}
