package flipboard.gui.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/** A settings row with a checkbox; it toggles before its click listener runs. */
public class FLCheckBoxPreference extends CheckBoxPreference {
    public FLCheckBoxPreference(Context context) {
        super(context);
    }

    public FLCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
