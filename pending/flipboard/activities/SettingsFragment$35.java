package flipboard.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import flipboard.widget.FlipboardWidgetManager;

/**
 * Applies the widget update frequency choice.
 */
final class SettingsFragment$35 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;
    final FlipboardWidgetManager val$widgetManager;
    final SharedPreferences val$preferences;

    SettingsFragment$35(SettingsFragment this$0, SharedPreferences val$preferences, FlipboardWidgetManager val$widgetManager) {
        super();
        this.this$0 = this$0;
        this.val$preferences = val$preferences;
        this.val$widgetManager = val$widgetManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Index 0 stays 0 (never). Index 1 is 3,600,000 ms. Index 2 is 43,200,000 ms (12 hours),
        // which still fits in an int and shows as daily in the summary.
        int value = 0;
        switch (which) {
            case 0x1: {
                value = (int) DateUtils.HOUR_IN_MILLIS;
                break;
            }
            case 0x2: {
                value = (int) (DateUtils.HOUR_IN_MILLIS * 12L);
                break;
            }
        }

        this.val$preferences.edit().putInt("widget_updates", value).apply();
        // The widget manager only hears about positive intervals. A 0 is recorded in the
        // preference alone.
        if (value > 0) {
            this.val$widgetManager.setUpdateInterval(value);
        }

        this.this$0.updatePreference("pref_widget_updates");
        // Closes the host with RESULT_OK (-1) when the screen was opened straight into this
        // dialog.
        if (this.this$0.openedFromDialog) {
            this.this$0.host.setResult(-1);
            this.this$0.host.finish();
        }
    }
}
