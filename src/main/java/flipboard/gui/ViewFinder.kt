package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Property delegates that look up a view or a resource the first time they are read. */
object ViewFinder {
    private class LazyFind<T, V>(private val init: () -> V) : ReadOnlyProperty<T, V> {
        private val value by kotlin.lazy(LazyThreadSafetyMode.NONE, init)
        override fun getValue(thisRef: T, property: KProperty<*>): V = value
    }

    @JvmStatic
    fun bindDimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> = LazyFind { view.resources.getDimensionPixelSize(id) }

    @JvmStatic
    fun bindDimen(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = LazyFind { context.resources.getDimensionPixelSize(id) }

    @JvmStatic
    fun bindColor(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = LazyFind { ContextCompat.getColor(context, id) }

    @JvmStatic
    fun <V : View> find(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        LazyFind { holder.itemView.findViewById<V>(id) }

    @JvmStatic
    fun <V : View> find(view: View, id: Int): ReadOnlyProperty<View, V> = LazyFind { view.findViewById<V>(id) }

    @JvmStatic
    fun findDimen(view: View, id: Int): ReadOnlyProperty<View, Int> = LazyFind { view.resources.getDimensionPixelSize(id) }
}
