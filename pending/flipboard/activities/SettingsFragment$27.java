package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;

/**
 * OK button of the RSS template location dialog.
 */
final class SettingsFragment$27 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$locationInput;

    SettingsFragment$27(SettingsFragment this$0, FLEditText val$locationInput) {
        super();
        this.this$0 = this$0;
        this.val$locationInput = val$locationInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Spaces are removed. Empty input clears the override; otherwise the cleaned text is
        // stored and shown back in the field.
        String inputLocation = this.val$locationInput.getText().toString().trim().replace(" ", "");
        if (inputLocation.isEmpty()) {
            this.this$0.prefs.edit().remove("override_rss_html").apply();
        } else {
            this.val$locationInput.setText(inputLocation);
            this.this$0.prefs.edit().putString("override_rss_html", inputLocation).apply();
        }

        this.this$0.updatePreference("override_rss_html");
    }
}
