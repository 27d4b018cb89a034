package flipboard.flip

import android.content.Context
import android.widget.FrameLayout

/** One page of a [FlipView]: a frame that holds the page's view, [child]. */
class PageWrapper(context: Context, val child: android.view.View) : FrameLayout(context) {
    init {
        addView(child, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
