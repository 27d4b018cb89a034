/*
 * Sealed set of board entries, each with a mutable integer type. Profile and creator entries carry
 * nothing else and print fixed labels, while section entries wrap a Section and print its title
 * and remote id.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionScreen
import flipboard.service.Section

sealed class BoardItem(var type: Int) {
    class ProfileItem(type: Int) : BoardItem(type) {
        override fun toString(): String {
            return "PROFILE"
        }
    }

    class CreatorItem(type: Int) : BoardItem(type) {
        override fun toString(): String {
            return "CREATOR"
        }
    }

    class SectionItem(type: Int, val section: Section) : BoardItem(type) {
        /**
         * Both start null, so any reader must handle their absence.
         */
        var sectionScreen: SectionScreen? = null
        var activityCallback: FlipboardActivity.ActivityCallback? = null
        override fun toString(): String {
            return "${section.title} : ${section.meta.remoteid}"
        }
    }
}
