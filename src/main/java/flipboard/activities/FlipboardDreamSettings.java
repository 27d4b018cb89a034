/*
 * Settings screen for the daydream's automatic update mode. A two-row list holds a header and one
 * clickable row whose footer shows the current mode. Tapping the row opens a picker with the three
 * labels, preselected at the current mode. The choice is stored by enum name under
 * "daydream_fetch_items", and getFetchMode reads it back, defaulting to WIFI_ONLY. Labels and enum
 * constants are matched by position, so both must stay in the same order.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.SettingsTextView;
import flipboard.gui.dialog.PickerDialog;
import flipboard.gui.dialog.PickerDialogListener;
import flipboard.service.FlipboardManager;

/** Settings screen for the daydream */
public class FlipboardDreamSettings extends FlipboardActivity
        implements AdapterView.OnItemClickListener {

    /* package */ SettingsAdapter settingsAdapter;
    /* package */ FetchItems fetchMode;
    /**
     * Indexed by FetchItems ordinal, in the footer and the picker preselection, and by picker
     * position. The order must match WIFI_ONLY, ALWAYS, NEVER.
     */
    final int[] fetchModeLabels = new int[] {
            R.string.settings_daydream_auto_update_wifi,
            R.string.settings_daydream_auto_update_always,
            R.string.widget_config_never
    };

    public enum FetchItems {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }

    public static FetchItems getFetchMode() {
        // valueOf throws IllegalArgumentException if the stored string is not one of the three
        // constant names.
        return FetchItems.valueOf(FlipboardManager.instance.getPrefs().getString("daydream_fetch_items", FetchItems.WIFI_ONLY.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fetchMode = getFetchMode();
        setContentView(R.layout.settings_screen);
        getSupportActionBar().setTitle(getText(R.string.settings_daydream));

        ListView listView = findViewById(R.id.settings_listview);
        settingsAdapter = new SettingsAdapter();
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(this);

        if (!skipPageLog) {
            FlipboardManager.instance.logPage("system_settings");
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the manager is locked, taps do nothing.
        if (FlipboardManager.instance.isLocked()) {
            return;
        }
        // Row 0 is the header and opens no picker; only row 1 does.
        int type = settingsAdapter.getItemViewType(position);
        if (type == 0) {
            return; // header
        }
        PickerDialog dialog = new PickerDialog();
        String[] choices = new String[fetchModeLabels.length];
        for (int i=0; i < choices.length; i++) {
            choices[i] = getResources().getString(fetchModeLabels[i]);
        }
        // The second argument preselects the current mode; for ALWAYS that is index 1.
        dialog.setChoices(choices, fetchMode.ordinal());
        dialog.listener = new PickerDialogListener() {
            @Override
            public void onItemSelected(android.support.v4.app.DialogFragment dialog, int which) {
                // The picker index maps straight to the enum. For example, 2 selects NEVER, and
                // "NEVER" is stored.
                fetchMode = FetchItems.values()[which];
                prefs.edit().putString("daydream_fetch_items", fetchMode.name()).apply();
                // Redraws the list so the row's footer shows the new label.
                settingsAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        };
        dialog.show(getSupportFragmentManager(), "daydream_update");
    }

    final class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Fixed at two rows: position 0 is the header and position 1 is the update-mode row.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the header's recycled view from being handed to the clickable
            // row.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.settings_row_header, parent, false);
                }
                SettingsTextView titleTextView = convertView.findViewById(R.id.title);
                titleTextView.setText("");
            } else if (position == 1) {
                // convertView is not reused here; the row is inflated fresh on every call.
                convertView = getLayoutInflater().inflate(R.layout.settings_click_row, parent, false);
                SettingsTextView titleTextView = convertView.findViewById(R.id.settings_click_row_text);
                SettingsTextView footerTextView = convertView.findViewById(R.id.settings_click_row_footer);
                titleTextView.setText(getResources().getString(R.string.settings_daydream_auto_update));
                // Example: with fetchMode ALWAYS (ordinal 1), the footer shows
                // settings_daydream_auto_update_always.
                footerTextView.setText(getResources().getString(fetchModeLabels[fetchMode.ordinal()]));
                footerTextView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    @Override
    public final String getPageName() {
        return "daydream_settings";
    }
}
