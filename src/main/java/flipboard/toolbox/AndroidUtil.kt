package flipboard.toolbox

import android.view.View

object AndroidUtil {

    /** The position of [view] inside its ancestor [ancestor], written to and returned in [out]. */
    @JvmStatic
    fun getRelativeLocation(view: View, ancestor: View, out: IntArray): IntArray {
        val mine = IntArray(2)
        val theirs = IntArray(2)
        view.getLocationInWindow(mine)
        ancestor.getLocationInWindow(theirs)
        out[0] = mine[0] - theirs[0]
        out[1] = mine[1] - theirs[1]
        return out
    }
}
