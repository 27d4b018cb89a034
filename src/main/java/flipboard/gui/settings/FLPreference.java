/*
 * A plain Preference for the app's settings screens; both constructors pass their arguments to
 * Preference unchanged.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/** A settings row of the app. */
public class FLPreference extends Preference {
    public FLPreference(Context context) {
        super(context);
    }

    public FLPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
