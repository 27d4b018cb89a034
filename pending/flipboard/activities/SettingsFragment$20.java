package flipboard.activities;

import android.content.DialogInterface;

/**
 * Default button for the FlipMag 2 URL: removes the key. updateSummary has no case for this key,
 * so the summary stays as it was.
 */
final class SettingsFragment$20 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;

    SettingsFragment$20(SettingsFragment this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.this$0.prefs.edit().remove("flipmag2_url").apply();
        this.this$0.updatePreference("flipmag2_url");
    }
}
