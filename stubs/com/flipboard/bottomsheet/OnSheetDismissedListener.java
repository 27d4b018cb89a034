/*
 * Stand-in for the maker's bottom-sheet library, which is not served: the listener a
 * BottomSheetLayout tells when its sheet has been dismissed. Written from its callers.
 */
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
