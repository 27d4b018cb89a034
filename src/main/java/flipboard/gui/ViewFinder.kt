/*
 * Delegates for a given view, holder or context. Each runs its lookup on the first read and
 * returns the stored value after that.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Delegates that find a view or read a resource the first time the property is read. */
object ViewFinder {

    private class Lazy<T>(private val get: () -> T) : ReadOnlyProperty<Any?, T> {
        /**
         * Skips locking, so the lookup runs exactly once only when reads come from one thread.
         */
        private val value by lazy(LazyThreadSafetyMode.NONE) { get() }
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
    }

    @JvmStatic
    fun <V : View> find(view: View, id: Int): ReadOnlyProperty<Any?, V> = Lazy { view.findViewById<V>(id) as V }

    @JvmStatic
    fun <V : View> find(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> = Lazy { holder.itemView.findViewById<V>(id) as V }

    /**
     * Reads the dimension as a whole number of pixels.
     */
    @JvmStatic
    fun findDimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> = Lazy { view.resources.getDimensionPixelSize(id) }

    /**
     * The same delegate as findDimen, under a second name.
     */
    @JvmStatic
    fun bindDimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> = findDimen(view, id)

    @JvmStatic
    fun bindDimen(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = Lazy { context.resources.getDimensionPixelSize(id) }

    @JvmStatic
    fun bindColor(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = Lazy { ContextCompat.getColor(context, id) }
}
