/*
 * Clickable text span that, when tapped, closes the given action sheet's dialog and opens the
 * board editor for its section, using personalize as the method and fast_section_switcher as the
 * source. It draws its text without an underline in the given color, and the secondary constructor
 * sets that color to the gray color resource.
 */
package flipboard.gui.board

import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

class SectionSwitcherSpan(
        private val flipboardActivity: FlipboardActivity,
        private val section: Section,
        private val actionSheet: ActionSheet,
        private val color: Int) : ClickableSpan() {

    constructor(flipboardActivity: FlipboardActivity,
                section: Section,
                actionSheet: ActionSheet) : this(flipboardActivity, section, actionSheet, ContextCompat.getColor(flipboardActivity, R.color.gray))


    override fun onClick(textView: View) {
        actionSheet.dialog.dismiss()
        BoardActions.openBoardEditor(flipboardActivity, section, UsageEvent.MethodEventData.personalize, "fast_section_switcher")
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
        ds.color = color
    }

}
