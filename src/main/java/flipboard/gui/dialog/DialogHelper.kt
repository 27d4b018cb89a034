package flipboard.gui.dialog

import android.app.AlertDialog
import android.content.Context

/** The app's dialogs. */
class DialogHelper {
    class Builder(context: Context) : AlertDialog.Builder(context)
}
