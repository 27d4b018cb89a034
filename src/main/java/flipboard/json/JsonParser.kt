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
}
