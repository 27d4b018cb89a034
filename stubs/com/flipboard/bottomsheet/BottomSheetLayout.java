/*
 * Stand-in for the maker's bottom-sheet library, which is not served: a layout that shows one
 * sheet view over its content, anchored to the bottom. The sheet first peeks (moved down by the
 * peek translation), expands to its full height, and tells its listeners when it is dismissed.
 * Written from its callers (the board editor and the item menu).
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    /** Dims the content behind the sheet; a tap on it dismisses the sheet. */
    private final View dimView;
    private View sheetView;
    private float peekSheetTranslation = -1;
    private boolean expanded;

    public BottomSheetLayout(Context context) {
        super(context);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        dimView.setOnClickListener(v -> dismissSheet());
        dimView.setVisibility(GONE);
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows [sheetView] as the sheet, peeking; replaces a sheet already shown. */
    public void showWithSheetView(View sheetView) {
        if (this.sheetView != null) {
            removeView(this.sheetView);
        }
        this.sheetView = sheetView;
        expanded = false;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(sheetView, params);
        dimView.setVisibility(VISIBLE);
        sheetView.setTranslationY(peekSheetTranslation > 0 ? Math.max(0, getHeight() - peekSheetTranslation) : 0);
    }

    /** How much of the sheet shows before it is expanded, in pixels (0 or less shows it all). */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public void expandSheet() {
        if (sheetView != null) {
            expanded = true;
            sheetView.setTranslationY(0);
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public boolean isSheetExpanded() {
        return sheetView != null && expanded;
    }

    public View getSheetView() {
        return sheetView;
    }

    /** Removes the sheet and tells each dismissed listener (a listener may remove itself). */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        sheetView = null;
        expanded = false;
        dimView.setVisibility(GONE);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }
}
