package flipboard.toolbox.persist

import flipboard.json.JsonFileSerializer
import java.io.File
import java.lang.reflect.Type
import java.net.URLDecoder
import java.net.URLEncoder

/** Keeps values as files in [dir], one per key, written and read by [serializer]. */
class DiskPersister(private val dir: File, private val serializer: JsonFileSerializer) {

    private fun file(key: String) = File(dir, URLEncoder.encode(key, "UTF-8"))

    @Synchronized
    fun put(key: String, value: Any?) {
        dir.mkdirs()
        serializer.write(file(key), value)
    }

    @Synchronized
    fun get(key: String, type: Type): Any? = serializer.read(file(key), type)

    @Synchronized
    fun remove(key: String) {
        file(key).delete()
    }

    @Synchronized
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Every kept value by its key, read as plain JSON values. */
    @Synchronized
    fun getAll(): Map<String, Any> =
            (dir.listFiles() ?: emptyArray()).filter { !it.name.endsWith(".tmp") }
                    .mapNotNull { f -> serializer.read(f, Any::class.java)?.let { URLDecoder.decode(f.name, "UTF-8") to it } }
                    .toMap()
}
