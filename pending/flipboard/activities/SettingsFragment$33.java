package flipboard.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import flipboard.app.R;
import flipboard.gui.dialog.ProgressDialog;
import flipboard.model.ConfigEdition;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * Applies the edition chosen in the content guide picker.
 */
final class SettingsFragment$33 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final ConfigEdition val$previousEdition;
    final List val$editions;

    SettingsFragment$33(SettingsFragment this$0, List val$editions, ConfigEdition val$previousEdition) {
        super();
        this.this$0 = this$0;
        this.val$editions = val$editions;
        this.val$previousEdition = val$previousEdition;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which indexes the list built in loadContentGuide, so the system default entry is at 0.
        ConfigEdition selectedEdition = (ConfigEdition) this.val$editions.get(which);
        // The current flag moves from the preselected edition to the chosen one, so the next
        // picker opens on the choice.
        this.val$previousEdition.currentEdition = false;
        selectedEdition.currentEdition = true;
        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.setMessage(R.string.loading);
        // Tagged "progress"; the non-picker path of loadContentGuide looks it up by this tag and
        // dismisses it once the guide reloads.
        progressDialog.a(this.this$0.host.c(), "progress");
        this.this$0.host.c().b();
        String language = selectedEdition.language;
        String locale = selectedEdition.locale;
        SharedPreferences.Editor editor = FlipboardManager.getPrefs().edit();
        // the system default edition clears any stored choice
        if ("language_system".equals(language) && "locale_system".equals(locale)) {
            editor.remove("content_guide_language").remove("content_guide_locale");
        } else {
            editor.putString("content_guide_language", language).putString("content_guide_locale", locale);
        }
        editor.apply();
        // Preferences are applied before onEditionChanged and the reload, so both see the new
        // choice.
        FlipboardManager.onEditionChanged();
        this.this$0.loadContentGuide(false);
    }
}
