/*
 * Stand-in for the maker's bottom-sheet layout (com.flipboard.bottomsheet, not served): a layout that
 * shows one sheet view at its bottom. Only the members the app calls.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private float peekSheetTranslation;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public void setPeekSheetTranslation(float translation) {
        peekSheetTranslation = translation;
    }

    public void showWithSheetView(View sheetView) {
        removeAllViews();
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        sheetView.setTranslationY(peekSheetTranslation);
    }
}
