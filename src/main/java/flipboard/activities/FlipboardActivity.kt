package flipboard.activities

import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import flipboard.service.FlipboardManager
import flipboard.util.Log2

/** Base of the app's activities. */
open class FlipboardActivity : AppCompatActivity() {

    @JvmField
    val prefs: SharedPreferences = FlipboardManager.instance.prefs

    open fun getPageName(): String = javaClass.simpleName

    companion object {
        @JvmField
        val log: Log2 = Log2.getLogger("activities")
    }

    /** The sheet shown over the activity's content (menus, pickers). */
    val bottomSheetLayout: com.flipboard.bottomsheet.BottomSheetLayout by lazy { com.flipboard.bottomsheet.BottomSheetLayout(this) }
}
