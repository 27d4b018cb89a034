/*
 * Maps custom view attributes to the arrays used when reading styled attributes. Each int array
 * lists the attribute ids in a fixed order, and each named index constant gives one attribute's
 * position in its array.
 */
package flipboard.gui;

import flipboard.app.R;

public final class Styleables {
    public static final class Attrs {
        /**
         * Each index must match the attribute's position in the FLChameleonImageView array below.
         * For example, checkedColor at 3 matches R.attr.checkedColor in the fourth slot.
         */
        public static final int FLChameleonImageView_checkedColor = 3;
        public static final int FLChameleonImageView_checkedPressedColor = 4;
        public static final int FLChameleonImageView_defaultColor = 1;
        public static final int FLChameleonImageView_pressedColor = 2;
        public static final int FLChameleonImageView_singleState = 0;
        public static final int[] FLChameleonImageView = new int[]{R.attr.singleState, R.attr.defaultColor, R.attr.pressedColor, R.attr.checkedColor, R.attr.checkedPressedColor};
        /**
         * The RecyclerView array mixes framework attributes with app attributes. Its
         * RecyclerView_* indices must follow this order.
         */
        public static final int[] RecyclerView = new int[]{android.R.attr.orientation, android.R.attr.descendantFocusability, R.attr.layoutManager, R.attr.spanCount, R.attr.reverseLayout, R.attr.stackFromEnd};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
