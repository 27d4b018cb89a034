package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/** The actions on a board; they are written with the boards' own work. */
object BoardActions {
    fun openBoardEditor(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
    }

    fun addBoardActions(sheet: ActionSheet, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
    }
}

/** The actions on a magazine or a favourite; they are written with the boards' own work. */
object SectionActions {
    fun addMagazineActions(sheet: ActionSheet, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
    }

    fun addRemoveAction(sheet: ActionSheet, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
    }
}

/** Editing the home favourites; written with the boards' own work. */
class EditHomeFlow(val activity: FlipboardActivity, val section: Section, val method: UsageEvent.MethodEventData) {
    fun start() {
    }
}
