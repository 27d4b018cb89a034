package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Property delegates that read resources once, when first used. */
object ViewFinder {
    @JvmStatic
    fun bindDimen(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = Lazy { context.resources.getDimensionPixelSize(id) }

    @JvmStatic
    fun bindColor(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = Lazy { ContextCompat.getColor(context, id) }

    private class Lazy<T>(initializer: () -> T) : ReadOnlyProperty<Any?, T> {
        private val value by lazy(initializer)
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
    }
}
