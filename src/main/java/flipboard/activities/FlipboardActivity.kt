package flipboard.activities

import android.app.ProgressDialog
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import flipboard.gui.dialog.FLAlertDialog
import flipboard.service.FlipboardManager
import flipboard.toolbox.EventBus
import flipboard.util.Log2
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

    override fun onResume() {
        super.onResume()
        EventBus.instance.post(EventBus.Event.ActivityEvent(this))
    }

    override fun onDestroy() {
        dismissProgressDialog()
        destroyEvents.onNext(Unit)
        super.onDestroy()
    }
}
