package flipboard.gui.dialog

import android.app.AlertDialog
import android.content.Context

/** The app's alert dialog. */
class FLAlertDialog {
    class Builder(context: Context) : AlertDialog.Builder(context)
}
