package flipboard.activities

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import flipboard.service.FlipboardManager
import flipboard.util.Log2
import android.widget.TextView
import android.widget.Toast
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

    /** Shows this screen again from scratch, so changed settings (such as the font scale) apply. */
    open fun refresh() = recreate()

    /** Short messages over this screen. */
    fun getToaster(): Toaster = Toaster(this)

    /** Shows a short message with an optional icon (0 for none). */
    class Toaster(private val context: Context) {
        fun show(iconResId: Int, message: String) {
            val text = TextView(context)
            text.text = message
            text.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)
            val toast = Toast(context)
            toast.view = text
            toast.duration = Toast.LENGTH_SHORT
            toast.show()
        }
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
