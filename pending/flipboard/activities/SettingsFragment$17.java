package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;

import java.util.HashSet;

/**
 * Add button of the custom ad host dialog.
 */
final class SettingsFragment$17 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$input;

    SettingsFragment$17(SettingsFragment this$0, FLEditText val$input) {
        super();
        this.this$0 = this$0;
        this.val$input = val$input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HashSet<String> RODAdServerUrls = (HashSet) this.this$0.prefs.getStringSet("ad_server_base_urls", new HashSet());
        // Adds the typed host, with spaces removed, to the stored custom set.
        RODAdServerUrls.add(this.val$input.getText().toString().trim().replace(" ", ""));
        // The key is removed and then rewritten along with its new size. The selected ad host is
        // not changed here.
        this.this$0.prefs.edit().remove("ad_server_base_urls").putStringSet("ad_server_base_urls", RODAdServerUrls).putInt("ad_server_base_urls_size", RODAdServerUrls.size()).apply();
    }
}
