package flipboard.activities;

import android.content.DialogInterface;

import flipboard.io.NetworkManager;

/**
 * Applies the mobile data usage choice.
 */
final class SettingsFragment$2 implements DialogInterface.OnClickListener {
    final SettingsFragment this$0;

    SettingsFragment$2(SettingsFragment this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Indexes 0 to 3 follow the order used in updateSummary and R.array.pref_data_usage. Any
        // other index changes nothing.
        switch (which) {
            case 0x0: {
                NetworkManager.setDataUsageOption("enabled");
                break;
            }
            case 0x1: {
                NetworkManager.setDataUsageOption("ondemand_video_only");
                break;
            }
            case 0x2: {
                NetworkManager.setDataUsageOption("ondemand");
                break;
            }
            case 0x3: {
                NetworkManager.setDataUsageOption("disabled");
                break;
            }
        }

        this.this$0.updatePreference("pref_reduce_data");
        // -1 is RESULT_OK. When the screen was opened straight into this dialog, the host closes
        // after the choice.
        if (this.this$0.openedFromDialog) {
            this.this$0.host.setResult(-1);
            this.this$0.host.finish();
        }
    }
}
