package flipboard.activities;

import android.content.DialogInterface;

/**
 * Default button for the FlipMag proxy. Restores the built-in CDN URL, the same value onCreate
 * writes when none is stored, and refreshes the summary.
 */
final class SettingsFragment$10 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;

    SettingsFragment$10(SettingsFragment this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.this$0.prefs.edit().putString("flipmag_proxy_server", "http://cdn.flipboard.com/flipmag-beta/flipmag").apply();
        this.this$0.summaryListener.onPreferenceChange(this.this$0.findPreference("flipmag_proxy_server"), "http://cdn.flipboard.com/flipmag-beta/flipmag");
    }
}
