package flipboard.activities;

import android.preference.PreferenceFragment;

/** Base of the app's settings screens: a framework preference screen. */
public abstract class BasePreferenceFragment extends PreferenceFragment {
}
