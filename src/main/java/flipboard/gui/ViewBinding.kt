/*
 * Property delegates for activities and view holders. Each looks up a view or resource on its
 * first read and keeps the result. Reading a bound view before the layout is set finds nothing,
 * and an IllegalStateException naming the id is thrown.
 */
package flipboard.gui

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.app.R
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A property found on first read, after the layout is set. */
private class Lazy<in T, out V>(private val initializer: (T) -> V) : ReadOnlyProperty<T, V> {
    private object Empty

    /**
     * Empty marks the value as not read yet, so a null result is also stored and not looked up
     * again.
     */
    private var value: Any? = Empty

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value === Empty) value = initializer(thisRef)
        return value as V
    }
}

/**
 * A missing view throws here, with its id, rather than failing later on a null.
 */
private fun <V : View> required(view: View?, id: Int, property: String): V {
    @Suppress("UNCHECKED_CAST")
    return view as V? ?: throw IllegalStateException("View ID $id for '$property' not found.")
}

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
    Lazy { activity -> required(activity.findViewById(id), id, "view") }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    Lazy { holder -> required(holder.itemView.findViewById(id), id, "view") }

/**
 * Colours and strings are read from resources once and cached in the same way as views.
 */
fun Activity.bindColor(id: Int): ReadOnlyProperty<Activity, Int> = Lazy { ContextCompat.getColor(it, id) }

fun Activity.bindString(id: Int): ReadOnlyProperty<Activity, String> = Lazy { it.getString(id) }

/** The longest full name an account may have. */
fun Activity.bindMaxFullNameLength(): ReadOnlyProperty<Activity, Int> = Lazy { it.resources.getInteger(R.integer.max_full_name_length) }
