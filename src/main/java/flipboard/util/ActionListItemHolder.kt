/*
 * Inflates one action-list row without attaching it to the parent, and looks up its title,
 * description, icon and selected-icon views once so callers can set them directly.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

class ActionListItemHolder(parent: ViewGroup) {
    val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.action_list_item, parent, false)
    val title = itemView.findViewById<View>(R.id.action_list_item_title) as TextView
    internal val description = itemView.findViewById<View>(R.id.action_list_item_description) as TextView
    internal val icon = itemView.findViewById<View>(R.id.action_list_item_icon) as ImageView
    /**
     * The !! throws at construction if the inflated layout has no view with this id.
     */
    val selectedIcon : View = itemView.findViewById<View>(R.id.action_list_item_selected_icon)!!
}
