/*
 * Adds a board's topic-customising action to an action sheet. Choosing it builds a
 * BoardCustomizeSheet and shows its root view in the activity's bottom sheet layout.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/** What the user can do with a board. */
object BoardActions {

    /** Opens the board's topic editor in the activity's bottom sheet. */
    @JvmStatic
    fun openBoardEditor(activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData?, navFrom: String) {
        val sheetLayout = activity.bottomSheetLayout
        val sheet = BoardCustomizeSheet(section, activity, sheetLayout, methodEventData, navFrom) {}
        sheetLayout.showWithSheetView(sheet.rootView)
    }

    @JvmStatic
    fun addBoardActions(actionSheet: ActionSheet, activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
        // The editor is built only when the action is chosen, not when the sheet is filled.
        actionSheet.addActionFromResources(R.string.board_customize_topics) {
            openBoardEditor(activity, section, methodEventData, navFrom)
        }
    }
}
