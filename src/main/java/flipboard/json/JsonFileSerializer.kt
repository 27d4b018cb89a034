/*
 * Stores values as UTF-8 JSON files and reads them back, giving null when the file is missing.
 */
package flipboard.json

import java.io.File
import java.lang.reflect.Type

/** Writes values to files as JSON and reads them back. */
class JsonFileSerializer {

    fun write(file: File, value: Any?) {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JsonParser.toJson(value), Charsets.UTF_8)
        // If renaming over the existing file fails, the old file is deleted and the rename is
        // tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    fun read(file: File, type: Type): Any? =
            if (file.exists()) JsonParser.fromJson<Any?>(file.readText(Charsets.UTF_8), type) else null
}
