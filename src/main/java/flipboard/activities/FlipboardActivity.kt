package flipboard.activities

import android.content.Context
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import flipboard.gui.dialog.FLAlertDialog
import flipboard.service.FlipboardManager
import flipboard.toolbox.EventBus
import flipboard.util.Log2
import android.widget.Toast
import android.view.ViewGroup
import com.flipboard.bottomsheet.BottomSheetLayout
import rx.subjects.PublishSubject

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

    /** When true, the activity finishes once the signed-in user changes. */
    @JvmField
    var finishOnUserChange = true

    @JvmField
    var isImmersive = false

    /** When true, the screen does not log its page view. */
    @JvmField
    var skipPageLog = false

    /** Emits once when the activity is destroyed. */
    val destroyEvents: PublishSubject<Unit> = PublishSubject.create()

    private var progressDialog: ProgressDialog? = null

    open fun getUsageScreenName(): String = getPageName()

    inner class ProgressDialogBuilder {
        private var messageResId = 0

        fun setMessage(resId: Int): ProgressDialogBuilder = apply { messageResId = resId }

        fun build(): ProgressDialog {
            dismissProgressDialog()
            return ProgressDialog(this@FlipboardActivity).apply {
                if (messageResId != 0) setMessage(getString(messageResId))
                setCancelable(false)
                progressDialog = this
            }
        }
    }

    fun createProgressDialog(): ProgressDialogBuilder = ProgressDialogBuilder()

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun showAlertDialog(builder: FLAlertDialog.Builder) {
        if (!isFinishing) builder.show()
    }

    override fun onDestroy() {
        dismissProgressDialog()
        destroyEvents.onNext(Unit)
        super.onDestroy()
    }
}
