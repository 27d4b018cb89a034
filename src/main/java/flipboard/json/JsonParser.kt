/*
 * Wraps one shared default Gson that turns objects into JSON and back from strings, bytes or
 * streams, all read as UTF-8. JsonStream reads several JSON values from one stream in order, one
 * value for each call to next.
 */
package flipboard.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

/** The app's JSON reading and writing, on Gson. */
object JsonParser {

    @JvmStatic
    val gson: Gson = GsonBuilder().create()

    @JvmStatic
    fun <T> toJson(obj: T): String = gson.toJson(obj)

    @JvmStatic
    fun <T> fromJson(json: String, cls: Class<T>): T = gson.fromJson(json, cls)

    @JvmStatic
    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    @JvmStatic
    fun <T> parse(input: InputStream, cls: Class<T>): T = input.reader(Charsets.UTF_8).use { gson.fromJson(it, cls) }

    @JvmStatic
    fun <T> parse(bytes: ByteArray, cls: Class<T>): T = gson.fromJson(String(bytes, Charsets.UTF_8), cls)

    /** Reads the JSON values of [input] one after the other (they may follow each other directly). */
    @JvmStatic
    fun <T> parseStream(input: InputStream, cls: Class<T>): JsonStream<T> = JsonStream(input, cls)

    class JsonStream<T>(input: InputStream, private val cls: Class<T>) : Iterator<T>, java.io.Closeable {
        // Lenient mode lets the reader accept several top-level values in a row, which strict mode
        // rejects after the first.
        private val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8)).apply { isLenient = true }

        // peek returns END_DOCUMENT once the input is used up, so hasNext is false at once on an
        // empty stream.
        override fun hasNext(): Boolean = reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT

        override fun next(): T = gson.fromJson(reader, cls)

        override fun close() = reader.close()
    }
}
