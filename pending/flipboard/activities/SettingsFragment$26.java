package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;
import flipboard.service.ServerConfig;

/**
 * Default button for the RSS template location.
 */
final class SettingsFragment$26 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$locationInput;

    SettingsFragment$26(SettingsFragment this$0, FLEditText val$locationInput) {
        super();
        this.this$0 = this$0;
        this.val$locationInput = val$locationInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String defaultValue = ServerConfig.getConfig().FeedTemplateHTMLURLString;
        // Puts the server template URL in the box, then removes the override. The summary falls
        // back to that URL, or to the localhost placeholder when the server has none.
        this.val$locationInput.setText(defaultValue);
        this.this$0.prefs.edit().remove("override_rss_html").apply();
        this.this$0.updatePreference("override_rss_html");
    }
}
