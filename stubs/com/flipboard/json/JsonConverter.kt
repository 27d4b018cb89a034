/*
 * Stand-in for the maker's com.flipboard.json library (not served): the converter interface its
 * users implement, and the place where the app registers its converter.
 */
package com.flipboard.json

/** Converts objects to JSON text and back. */
interface JsonConverter {
    fun <T> toJson(`object`: T): String

    fun <T> fromJson(json: String, classOT: Class<T>): T

    companion object {
        /** The app's converter, registered at start. */
        @JvmStatic
        var converter: JsonConverter? = null
    }
}
