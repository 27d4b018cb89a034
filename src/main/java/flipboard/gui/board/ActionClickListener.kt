/*
 * Adapts a Kotlin function into a View.OnClickListener, passing each clicked view to it.
 */
package flipboard.gui.board

import android.view.View

class ActionClickListener internal constructor(private val handler: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        handler(view)
    }
}
