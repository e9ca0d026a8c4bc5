/*
 * Decodes base64 memory contents and cuts them into rows of up to 16 bytes, each with an address,
 * hex text, printable text and raw values. formatMemory runs the loop, parseAddress supplies the
 * numeric start for row labels, and hexByte and printableChar render each byte.
 */
package debugger

import com.altatix.client.response.DebugMemoryResponse
import com.altatix.client.response.DebugMemoryRowResponse
import java.util.Base64

/** Splits base64 memory contents into address/hex/text rows for the memory inspector. */
object MemoryFormatter {
    private const val BYTES_PER_ROW = 16

    fun formatMemory(address: String, data: String, total: Int): DebugMemoryResponse {
        val bytes = if (data.isBlank()) ByteArray(0) else Base64.getDecoder().decode(data)
        val start = parseAddress(address)
        val rows = mutableListOf<DebugMemoryRowResponse>()
        var offset = 0
        // 20 bytes give two rows: offsets 0..15 and 16..19; empty or blank data gives no rows.
        while (offset < bytes.size) {
            val end = minOf(offset + BYTES_PER_ROW, bytes.size)
            val chunk = bytes.copyOfRange(offset, end)
            // Bytes are signed, so masking maps -1 to 255.
            val values = chunk.map { it.toInt() and 0xFF }
            rows.add(
                DebugMemoryRowResponse(
                    address = if (start != null) "0x%016x".format(start + offset) else address,
                    // Hex bytes are space-separated for readability.
                    hex = values.joinToString(" ") { hexByte(it) },
                    // Bytes that are not printable ASCII are shown as dots.
                    text = values.joinToString("") { printableChar(it) },
                    bytes = values,
                )
            )
            offset = end
        }
        return DebugMemoryResponse(address = address, rows = rows, total = total)
    }

    private fun parseAddress(text: String): Long? {
        val digits = text.trim().removePrefix("0x").removePrefix("0X")
        if (digits.isEmpty()) return null
        // Invalid or over-64-bit hex yields null instead of throwing.
        return runCatching { java.lang.Long.parseUnsignedLong(digits, 16) }.getOrNull()
    }

    private fun hexByte(value: Int): String = "%02x".format(value)

    private fun printableChar(value: Int): String = if (value in 0x20..0x7E) value.toChar().toString() else "."
}
