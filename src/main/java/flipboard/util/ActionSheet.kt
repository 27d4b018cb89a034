package flipboard.util

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.widget.LinearLayout
import android.widget.TextView

/** A bottom sheet with a list of actions. */
class ActionSheet(private val context: Context) {

    val dialog = BottomSheetDialog(context)
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun addActionFromResources(titleID: Int, onActionClickListener: (TextView) -> Unit): ActionSheet {
        val row = TextView(context)
        row.setText(titleID)
        row.setPadding(48, 36, 48, 36)
        row.setOnClickListener {
            onActionClickListener(row)
            dialog.dismiss()
        }
        list.addView(row)
        return this
    }

    fun show() {
        if (list.childCount == 0) return
        dialog.setContentView(list)
        dialog.show()
    }
}
