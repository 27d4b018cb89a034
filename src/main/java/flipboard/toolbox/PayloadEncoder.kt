/*
 * Turns request payloads into their wire form: zlib-deflated bytes, or UTF-8 URL-encoded text.
 */
package flipboard.toolbox

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.DeflaterOutputStream

/** Encodings of request payloads. */
object PayloadEncoder {

    @JvmStatic
    fun deflate(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the deflater stream, which writes the end of the compressed data before the
        // bytes are read out.
        DeflaterOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    @JvmStatic
    fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
