package debugger

import java.net.URLDecoder
import java.util.Base64

/** Decodes a data URL's payload, base64 or percent-encoded, as UTF-8. */
internal object DataUrlDecoder {
    fun decode(dataUrl: String): String {
        // Everything after the first comma. Without a comma, the whole string is treated as
        // payload.
        val payload = dataUrl.substringAfter(',')
        // "data:text/plain;base64,aGk=" decodes to "hi". Invalid base64 throws
        // IllegalArgumentException.
        return if (dataUrl.substringBefore(',').endsWith(";base64")) {
            String(Base64.getDecoder().decode(payload), Charsets.UTF_8)
        } else {
            // The percent-decoding here also turns '+' into a space.
            URLDecoder.decode(payload, Charsets.UTF_8)
        }
    }
}
