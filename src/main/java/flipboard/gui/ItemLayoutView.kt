/*
 * Gives ViewGroup subclasses margin-aware helpers for measuring and placing children by hand. A
 * subclass measures its children with measureChildView. It then places each child with a
 * layoutFrom helper and moves its running edge by the size that helper returns. GONE children are
 * skipped by every helper and count as 0.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base of the item views that place their children by hand: measure helpers and helpers that lay
 * a child out from one edge, with its margins, aligned by a gravity across the other axis. Each
 * layout helper returns the room the child took, margins included (0 for a GONE child).
 */
abstract class ItemLayoutView : ViewGroup {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)
    /**
     * Children added with other kinds of params are converted through generateLayoutParams(p) when
     * they are added.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    /**
     * Falls back to zero margins when a child's params are not margin params, so the helpers never
     * fail on a cast.
     */
    private val View.margins: MarginLayoutParams get() = layoutParams as? MarginLayoutParams ?: MarginLayoutParams(0, 0)

    protected fun measureChildView(child: View, widthSpec: Int, heightSpec: Int) {
        // Passes 0 as used width and height, so the child may take the whole spec minus this
        // view's padding and its own margins.
        if (child.visibility != View.GONE) measureChildWithMargins(child, widthSpec, 0, heightSpec, 0)
    }

    protected fun getWidthWithMargins(child: View): Int =
            if (child.visibility == View.GONE) 0 else child.measuredWidth + child.margins.leftMargin + child.margins.rightMargin

    protected fun getHeightWithMargins(child: View): Int =
            if (child.visibility == View.GONE) 0 else child.measuredHeight + child.margins.topMargin + child.margins.bottomMargin

    /**
     * Picks a child's top within top to bottom. TOP adds the top margin, and BOTTOM puts the
     * child's bottom at bottom minus the bottom margin. Any other gravity centres the child and
     * ignores its margins: top 0, bottom 100 and height 40 give 30.
     */
    private fun vertical(child: View, top: Int, bottom: Int, gravity: Int): Int = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
        Gravity.TOP -> top + child.margins.topMargin
        Gravity.BOTTOM -> bottom - child.margins.bottomMargin - child.measuredHeight
        else -> top + (bottom - top - child.measuredHeight) / 2
    }

    /**
     * Picks x within left to right in the same way. After masking, START reads as LEFT and END as
     * RIGHT, so layout direction plays no part.
     */
    private fun horizontal(child: View, left: Int, right: Int, gravity: Int): Int = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
        Gravity.LEFT, Gravity.START -> left + child.margins.leftMargin
        Gravity.RIGHT, Gravity.END -> right - child.margins.rightMargin - child.measuredWidth
        else -> left + (right - left - child.measuredWidth) / 2
    }

    /**
     * Puts the child just past its left margin, with y chosen by gravity. The return is the width
     * plus both margins. For example, left 10, margins 4 and 6 and width 50 place the child at 14
     * to 64 and return 60, so the next child starts at 70.
     */
    protected fun layoutFromLeft(child: View, left: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) return 0
        val x = left + child.margins.leftMargin
        val y = vertical(child, top, bottom, gravity)
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return getWidthWithMargins(child)
    }

    /**
     * Mirror of layoutFromLeft: the child ends at right minus its right margin, and callers
     * subtract the return from right.
     */
    protected fun layoutFromRight(child: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) return 0
        val x = right - child.margins.rightMargin - child.measuredWidth
        val y = vertical(child, top, bottom, gravity)
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return getWidthWithMargins(child)
    }

    /**
     * Stacks downward: y is top plus the top margin, x is chosen by gravity, and the return is the
     * height with both margins.
     */
    protected fun layoutFromTop(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) return 0
        val x = horizontal(child, left, right, gravity)
        val y = top + child.margins.topMargin
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return getHeightWithMargins(child)
    }

    /**
     * Stacks upward: the child's bottom sits at bottom minus its bottom margin, and callers
     * subtract the return from bottom.
     */
    protected fun layoutFromBottom(child: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) return 0
        val x = horizontal(child, left, right, gravity)
        val y = bottom - child.margins.bottomMargin - child.measuredHeight
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return getHeightWithMargins(child)
    }
}
