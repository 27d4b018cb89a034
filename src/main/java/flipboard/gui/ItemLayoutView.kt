package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/** A view group that measures and places its children itself, with helpers for its subclasses. */
abstract class ItemLayoutView : ViewGroup {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    /** Measures [child] with its margins, unless it is gone. */
    protected fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    private val View.margins get() = layoutParams as? MarginLayoutParams

    /** Measured width with margins; 0 for a gone view. */
    protected fun getWidthWithMargins(view: View): Int =
        if (view.visibility == View.GONE) 0 else view.measuredWidth + (view.margins?.let { it.leftMargin + it.rightMargin } ?: 0)

    /** Measured height with margins; 0 for a gone view. */
    protected fun getHeightWithMargins(view: View): Int =
        if (view.visibility == View.GONE) 0 else view.measuredHeight + (view.margins?.let { it.topMargin + it.bottomMargin } ?: 0)

    private fun vertical(view: View, top: Int, bottom: Int, gravity: Int): Int {
        val m = view.margins
        return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> bottom - (m?.bottomMargin ?: 0) - view.measuredHeight
            Gravity.CENTER_VERTICAL -> top + (bottom - top - view.measuredHeight) / 2
            else -> top + (m?.topMargin ?: 0)
        }
    }

    private fun horizontal(view: View, left: Int, right: Int, gravity: Int): Int {
        val m = view.margins
        return when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.RIGHT -> right - (m?.rightMargin ?: 0) - view.measuredWidth
            Gravity.CENTER_HORIZONTAL -> left + (right - left - view.measuredWidth) / 2
            else -> left + (m?.leftMargin ?: 0)
        }
    }

    /** Places [view] at [left] between [top] and [bottom]; gives the width used with margins. */
    protected fun layoutFromLeft(view: View, left: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (view.visibility == View.GONE) return 0
        val x = left + (view.margins?.leftMargin ?: 0)
        val y = vertical(view, top, bottom, gravity)
        view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        return getWidthWithMargins(view)
    }

    /** Places [view] ending at [right]; gives the width used with margins. */
    protected fun layoutFromRight(view: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (view.visibility == View.GONE) return 0
        val x = right - (view.margins?.rightMargin ?: 0) - view.measuredWidth
        val y = vertical(view, top, bottom, gravity)
        view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        return getWidthWithMargins(view)
    }

    /** Places [view] at [top] between [left] and [right]; gives the height used with margins. */
    protected fun layoutFromTop(view: View, top: Int, left: Int, right: Int, gravity: Int): Int {
        if (view.visibility == View.GONE) return 0
        val x = horizontal(view, left, right, gravity)
        val y = top + (view.margins?.topMargin ?: 0)
        view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        return getHeightWithMargins(view)
    }
}
