package debugger

/**
 * Per-stream raw-read reassembler. Feed newly-read chunks via [appendLines]; returns
 * complete `\n`-terminated lines (trailing `\r` stripped). The trailing incomplete
 * fragment is retained internally and prepended to the next chunk.
 */
internal class LineBuffer {
    private val buffers = HashMap<String, java.lang.StringBuilder>()

    fun appendLines(
        stream: String,
        chunk: String,
    ): List<String> {
        val buf = buffers.getOrPut(stream) { java.lang.StringBuilder() }
        buf.append(chunk)
        val result = mutableListOf<String>()
        var start = 0
        var idx = buf.indexOf('\n', start)
        while (idx >= 0) {
            // Stripping `\r` makes CRLF output give the same lines as LF output.
            val line = buf.substring(start, idx).trimEnd('\r')
            result.add(line)
            start = idx + 1
            idx = buf.indexOf('\n', start)
        }
        // Only consumed lines are removed. For "a\nb", the call returns ["a"] and keeps "b" for
        // the next chunk.
        buf.delete(0, start)
        return result
    }
}
