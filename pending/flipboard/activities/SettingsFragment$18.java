package flipboard.activities;

import android.content.DialogInterface;

/**
 * Default button for the ad override. Deletes the key, so the summary reads "Not overridden".
 */
final class SettingsFragment$18 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;

    SettingsFragment$18(SettingsFragment this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.this$0.prefs.edit().remove("ad_override").apply();
        this.this$0.updatePreference("ad_override");
    }
}
