package flipboard.activities;

import android.content.DialogInterface;

import flipboard.gui.FLEditText;

import java.util.HashSet;

/**
 * Add button of the custom API host dialog.
 */
final class SettingsFragment$7 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FLEditText val$input;

    SettingsFragment$7(SettingsFragment this$0, FLEditText val$input) {
        super();
        this.this$0 = this$0;
        this.val$input = val$input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HashSet<String> RODServerUrls = (HashSet) this.this$0.prefs.getStringSet("server_base_urls", new HashSet());
        RODServerUrls.add(this.val$input.getText().toString().trim().replace(" ", ""));
        // Saves the host, with spaces removed, into the custom set, rewritten together with its
        // size. The selected host only changes when Done is pressed.
        this.this$0.prefs.edit().remove("server_base_urls").putStringSet("server_base_urls", RODServerUrls).putInt("server_base_urls_size", RODServerUrls.size()).apply();
    }
}
