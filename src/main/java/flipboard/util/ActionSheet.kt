/*
 * Builds a bottom-sheet menu. Callers chain add calls that append rows, dividers, headers or
 * custom views into a container inside an inflated root layout, then call show, which attaches
 * that root to a BottomSheetDialog. Only action rows and views passed to addView raise
 * actionCount, and show declines to display a sheet whose count is zero. Clicking an action row
 * runs its listener and then, by default, dismisses the dialog.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.gui.ViewFinder
import flipboard.toolbox.ObservableUtil

class ActionSheet(private val context: Context) {
    /**
     * The default text and icon colors used by the add methods both come from the black color
     * resource.
     */
    private val dividerHeight by ViewFinder.bindDimen(context, R.dimen.item_divider_thickness)
    private val dividerSideMargin by ViewFinder.bindDimen(context, R.dimen.item_space_overflow)
    private val dividerDefaultColor by ViewFinder.bindColor(context, R.color.lightgray_background)
    private val textDefaultColor by ViewFinder.bindColor(context, R.color.black)
    private val iconDefaultColor by ViewFinder.bindColor(context, R.color.black)

    val dialog = BottomSheetDialog(context)

    /**
     * Inflated with no parent; the add methods fill its content container, and show hands it to
     * the dialog created above.
     */
    private val rootView =
            LayoutInflater.from(context).inflate(R.layout.bottom_sheet_content_view, null) as ViewGroup
    private val contentContainer = rootView.findViewById<View>(R.id.bottom_sheet_content_view) as ViewGroup
    private val doneButton = rootView.findViewById<View>(R.id.bottom_sheet_done_button) as IconButton

    /**
     * Counts action rows and views added via addView. Dividers and headers are not counted, so a
     * sheet holding only those is never shown.
     */
    private var actionCount = 0

    /**
     * Adds an action whose title and description come from string resources. Nothing is added when [titleID] is 0.
     */
    fun addActionFromResources(@StringRes titleID: Int, @StringRes descriptionID: Int = 0, @DrawableRes icon: Int = 0,
                               iconColor: Int = 0, showSelectedIcon: Boolean = false,
                               selectedIcon: Drawable? = null, dismissAfterAction: Boolean = true,
                               onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {
        // An id of 0 means absent: a 0 description gives no subtitle, a 0 icon gives no icon, and
        // a 0 iconColor falls back to iconDefaultColor. Any other iconColor is read as a color
        // resource id, unlike addAction, where it is already a color value.
        return if (titleID != 0) addActionItem(
                context.resources.getString(titleID),
                if (descriptionID != 0) context.resources.getString(descriptionID) else null,
                textDefaultColor,
                textDefaultColor,
                if (icon != 0) ContextCompat.getDrawable(context, icon) else null,
                if (iconColor != 0) ContextCompat.getColor(context, iconColor) else iconDefaultColor,
                showSelectedIcon,
                selectedIcon,
                dismissAfterAction,
                onActionClickListener
        ) else this
    }

    /**
     * Takes ready values rather than resource ids, and rows added here never show the
     * selected-icon marker or drawable.
     */
    fun addAction(title: CharSequence, description: CharSequence? = null, textColor: Int = textDefaultColor,
                  subtitleColor: Int = textDefaultColor, icon: Drawable? = null, iconColor: Int = iconDefaultColor,
                  dismissAfterAction: Boolean = true, onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {
        return addActionItem(title, description, textColor, subtitleColor, icon, iconColor,
                false, null, dismissAfterAction, onActionClickListener)
    }

    /**
     * Appends one row and returns this for chaining. A blank title such as "  " adds nothing and
     * leaves actionCount unchanged.
     */
    private fun addActionItem(title: CharSequence, description: CharSequence?, textColor: Int, subtitleColor: Int,
                              icon: Drawable?, iconColor: Int, showSelectedIcon: Boolean, selectedIcon: Drawable?,
                              dismissAfterAction: Boolean, onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {
        if (title.isNotBlank()) {
            val actionListItemHolder = ActionListItemHolder(contentContainer)
            // The listener runs first, while the sheet is still showing, and only then is the
            // dialog dismissed if dismissAfterAction is set.
            actionListItemHolder.itemView.setOnClickListener {
                onActionClickListener(actionListItemHolder)
                if (dismissAfterAction) {
                    dialog.dismiss()
                }
            }
            actionListItemHolder.title.text = title
            actionListItemHolder.title.setTextColor(textColor)
            ObservableUtil.bind(actionListItemHolder.description, description)
            actionListItemHolder.description.setTextColor(subtitleColor)
            // A supplied selectedIcon drawable is placed to the right of the title text; this is
            // separate from the selectedIcon view that showSelectedIcon toggles below.
            if (selectedIcon != null) {
                actionListItemHolder.title.setCompoundDrawables(null, null, selectedIcon, null)
                actionListItemHolder.title.compoundDrawablePadding =
                        context.resources.getDimensionPixelSize(R.dimen.item_space_small)
            }
            // With no icon the image view is removed from layout, but the color filter is still
            // applied either way.
            actionListItemHolder.icon.visibility = if (icon == null) View.GONE else View.VISIBLE
            actionListItemHolder.icon.setImageDrawable(icon)
            actionListItemHolder.icon.setColorFilter(iconColor)
            actionListItemHolder.selectedIcon.visibility = if (showSelectedIcon) View.VISIBLE else View.GONE
            contentContainer.addView(actionListItemHolder.itemView)
            actionCount++
        }

        return this
    }

    /**
     * Inflates against contentContainer so the layout's params resolve, but neither attaches nor
     * counts the view; pass it to addView to do both.
     */
    fun inflateActionView(layoutId: Int): View {
        return LayoutInflater.from(context).inflate(layoutId, contentContainer, false)
    }

    fun addView(view: View): ActionSheet {
        contentContainer.addView(view)
        actionCount++
        return this
    }

    fun addDivider(): ActionSheet {
        //default full width thin
        val divider = View(context)
        divider.setBackgroundColor(dividerDefaultColor)

        // Spans the container width minus dividerSideMargin on each side, at dividerHeight tall.
        val dividerLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight)
        dividerLayoutParams.leftMargin = dividerSideMargin
        dividerLayoutParams.rightMargin = dividerSideMargin

        contentContainer.addView(divider, dividerLayoutParams)
        return this
    }

    fun addHeader(@StringRes headerId: Int): ActionSheet {
        val header = LayoutInflater.from(context).inflate(R.layout.action_list_info_header, contentContainer, false) as TextView
        header.setText(headerId)
        contentContainer.addView(header)
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    /**
     * Reveals the done button; nothing here dismisses the sheet, so the listener must do that if
     * needed. The show listener replaces any earlier one and opens the sheet fully expanded when
     * it appears.
     */
    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        dialog.setOnShowListener {
            BottomSheetBehavior.from(dialog.findViewById<View>(R.id.design_bottom_sheet)).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * The content view is set only now, so everything added before this call appears. With zero
     * counted actions the dialog stays hidden, and an IllegalStateException is logged at INFO
     * level rather than thrown.
     */
    fun show() {
        if (actionCount > 0) {
            dialog.setContentView(rootView)
            dialog.show()
        } else {
            Log.logException(IllegalStateException("Must add at least one action."), BrowserHelper.Level.INFO,
                    "Displaying action sheet with zero actions")
        }
    }

    companion object ActionSheetCompanion {
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }
}
