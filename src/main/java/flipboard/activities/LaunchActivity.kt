package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.service.FlipboardManager

/** The launcher: sends a user who has not finished first launch to the cover, others home. */
class LaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!FlipboardManager.instance.isFirstLaunchDone()) {
            // first-launch cover: joined with its issue
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, LaunchActivity::class.java)
    }
}
