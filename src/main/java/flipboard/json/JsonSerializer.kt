/*
 * Turns any value into JSON through JsonParser's shared Gson.
 */
package flipboard.json

object JsonSerializer {
    @JvmStatic
    fun toJson(obj: Any?): String = JsonParser.toJson(obj)
}
