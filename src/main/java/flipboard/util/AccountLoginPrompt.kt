/*
 * Shows a dialog that asks an anonymous user to create an account. Showing it records a
 * create_account usage event. Pressing continue records a matching action and opens
 * AccountLoginActivity, passing navFrom along. The not now button is added as the dialog's cancel
 * button.
 */
package flipboard.util

import android.app.Activity
import flipboard.activities.AccountLoginActivity
import flipboard.app.R
import flipboard.usage.UsageTracker
import flipboard.gui.FlipboardDialog
import flipboard.toolbox.usage.UsageEvent

class AccountLoginPrompt {

    companion object AccountLoginPromptCompanion {

        @JvmStatic
        fun showCreateAccountPrompt(activity: Activity, navFrom: String) {
            // Uses a fixed title and message; callers that need other wording call show directly
            // with their own string resources.
            show(activity, R.string.accept_invite_flipboard_account_required_alert_title, R.string.create_account_prompt_title, navFrom)
        }

        fun show(activity: Activity, titleResId: Int, messageResId: Int, navFrom: String) {
            UsageTracker.trackEvent(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = FlipboardDialog.create(activity, titleResId, messageResId)
            dialog.addButton(R.string.continue_button) {
                UsageTracker.trackAction(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                AccountLoginActivity.Launcher.launchFromContext(activity, false, navFrom)
                Unit
            }
            FlipboardDialog.addCancelButton(dialog, R.string.not_now_button)
            dialog.show()
        }
    }

}
