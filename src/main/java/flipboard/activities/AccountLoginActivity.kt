package flipboard.activities

import android.app.Activity
import android.content.Intent

/**
 * Placeholder in the settings branch only, so SettingsFragment's sign in / sign up compile and
 * start it; the login area joins the real screen.
 */
class AccountLoginActivity : FlipboardActivity() {
    companion object Launcher {
        @JvmStatic
        fun startForResult(activity: Activity, isLoginMode: Boolean, isFirstLaunch: Boolean, navFrom: String?, requestCode: Int) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra("login_mode", isLoginMode).putExtra("first_launch", isFirstLaunch).putExtra("nav_from", navFrom)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
