package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;

final class SettingsFragment$19 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$input;

    SettingsFragment$19(SettingsFragment this$0, FLEditText val$input) {
        super();
        this.this$0 = this$0;
        this.val$input = val$input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Stores the text exactly as typed, untrimmed. An empty entry is saved as "" and shows as
        // a blank summary.
        this.this$0.prefs.edit().putString("ad_override", String.valueOf(this.val$input.getText())).apply();
        this.this$0.updatePreference("ad_override");
    }
}
