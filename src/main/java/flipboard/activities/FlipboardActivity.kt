package flipboard.activities

import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import flipboard.service.FlipboardManager
import flipboard.util.Log2
import android.view.ViewGroup
import com.flipboard.bottomsheet.BottomSheetLayout

/** Base of the app's activities. */
open class FlipboardActivity : AppCompatActivity() {

    @JvmField
    val prefs: SharedPreferences = FlipboardManager.instance.prefs

    open fun getPageName(): String = javaClass.simpleName

    companion object {
        @JvmField
        val log: Log2 = Log2.getLogger("activities")
    }

    /**
     * The activity's bottom sheet: laid over the activity's content the first time it is used.
     */
    val bottomSheetLayout: BottomSheetLayout by lazy {
        BottomSheetLayout(this).also {
            findViewById<ViewGroup>(android.R.id.content).addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /** What a screen shown inside this activity tells it. */
    interface ActivityCallback
}
