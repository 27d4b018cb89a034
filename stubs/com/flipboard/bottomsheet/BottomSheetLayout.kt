/*
 * Stand-in for the maker's bottom sheet library (not served): a frame that holds a sheet view over
 * the activity's content and dismisses it.
 */
package com.flipboard.bottomsheet

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class BottomSheetLayout(context: Context) : FrameLayout(context) {

    var sheetView: View? = null
        private set

    fun showWithSheetView(view: View) {
        dismissSheet()
        sheetView = view
        addView(view)
    }

    fun dismissSheet() {
        sheetView?.let { removeView(it) }
        sheetView = null
    }
}
