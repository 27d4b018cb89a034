package flipboard.activities

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import flipboard.service.FlipboardManager
import flipboard.util.Log2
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

    /** True while the activity is in the foreground. */
    @JvmField
    var isActive = false

    /** Short messages over this screen. */
    val toaster = Toaster()

    private val permissionRequests = HashMap<Int, rx.subjects.PublishSubject<Boolean>>()

    override fun onResume() {
        super.onResume()
        isActive = true
    }

    override fun onPause() {
        isActive = false
        super.onPause()
    }

    /** The view that holds the activity's content. */
    fun contentView(): android.view.View = findViewById<android.view.View>(android.R.id.content)!!

    /** The view that snackbars attach to. */
    fun snackbarView(): android.view.View = contentView()

    /** Called once a sheet shows in [bottomSheetLayout]. */
    fun onBottomSheetShown() {
        log.debug("bottom sheet shown in ${getPageName()}")
    }

    /** Emits whether [permission] is granted, asking the user when it isn't yet. */
    fun requestPermission(permission: String): rx.Observable<Boolean> {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return rx.Observable.just(true)
        }
        val requestCode = permissionRequests.size + 1
        val result = rx.subjects.PublishSubject.create<Boolean>()
        permissionRequests[requestCode] = result
        android.support.v4.app.ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequests.remove(requestCode)?.let {
            it.onNext(grantResults.isNotEmpty() && grantResults.all { r -> r == android.content.pm.PackageManager.PERMISSION_GRANTED })
            it.onCompleted()
        }
    }

    /** Shows a short message; [iconResId] names its kind (0 for none). */
    inner class Toaster {
        fun show(iconResId: Int, message: String) {
            log.debug("toast: $message")
            Toast.makeText(this@FlipboardActivity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
