/*
 * Fills UsernameEditText's two bound color fields from color resources, matching its @BindColor
 * fields. The deprecated public constructor takes the context from the source view. Unbind does
 * nothing, since only plain int colors are set.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import butterknife.Unbinder;

import flipboard.app.R;

public class UsernameEditText_ViewBinding implements Unbinder {
    @Deprecated
    public UsernameEditText_ViewBinding(UsernameEditText target, View source) {
        this (target, source.getContext());
    }

    private UsernameEditText_ViewBinding(UsernameEditText target, Context context) {
        target.colorGray = ContextCompat.getColor(context, R.color.gray_light);
        target.colorRed = ContextCompat.getColor(context, R.color.brand_red);
    }

    @Override
    public void unbind() {
    }
}
