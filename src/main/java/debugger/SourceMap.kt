/*
 * Parses version 3 source maps, including indexed maps with sections, into per-generated-line
 * segment arrays and translates positions in both directions. parseSourceMap decodes each
 * section's Base64 VLQ mappings through decodeMappings, shifts them by the section offset and by
 * the count of sources already collected, then builds a reverse index from source line to earliest
 * generated position. originalPosition scans the segments of one generated line, while
 * generatedPosition is a single lookup in that index. Generated lines and columns are zero-based,
 * while the source lines taken and returned by the public lookups are one-based.
 */
package debugger

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.net.URI
import java.nio.file.Path

/**
 * segments holds, per generated line, flat quadruples of (column, index into sources, source line,
 * source column); positionIndex maps keyOf(source, line) to a packed generated position.
 */
class SourceMap private constructor(
    val sources: List<Path?>,
    private val segments: List<IntArray>,
    private val positionIndex: Map<Long, Long>,
) {
    // last mapped segment at or before the column, else the first mapped segment of the line
    fun originalPosition(line: Int, column: Int): Pair<Path, Int>? {
        val row = segments.getOrNull(line) ?: return null
        var best = -1
        var fallback = -1
        // The scan relies on columns rising within a row and stops at the first mapped column past
        // the target: with columns 0 (unmapped), 4 and 10, column 7 picks the segment at 4, and
        // column 2 falls back to the segment at 4.
        for (i in 0 until row.size step 4) {
            if (row[i + 1] < 0) continue
            if (fallback < 0) fallback = i
            if (row[i] <= column) best = i else break
        }
        val i = if (best >= 0) best else fallback
        if (i < 0) return null
        // A null source slot, from a non-string name or an unresolvable URL, gives null rather
        // than a position.
        val source = sources.getOrNull(row[i + 1]) ?: return null
        return source to row[i + 2] + 1
    }

    fun generatedPosition(path: Path, line: Int): Pair<Int, Int>? {
        // Matching uses Path equality, so the caller's path must equal the normalized path the
        // resolver produced.
        val index = sources.indexOf(path)
        if (index < 0) return null
        val position = positionIndex[SourceMapParser.keyOf(index, line - 1)] ?: return null
        // The line comes from the high 32 bits and the column from the low ones: (3 shl 32) or 5
        // gives (3, 5).
        return (position ushr 32).toInt() to (position and 0xFFFFFFFFL).toInt()
    }

    companion object SourceMapParser {
        fun parse(text: String, path: Path): SourceMap? {
            return parseSourceMap(text) { source -> resolveSource(source, path) }
        }

        fun parseSourceMap(text: String, toSource: (String) -> Path?): SourceMap? {
            val root = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
            // Only maps whose version is the integer 3 are accepted; unparsable JSON also yields
            // null.
            if (root.get("version")?.takeIf { it.isIntegralNumber }?.asInt() != 3) return null
            val sources = ArrayList<Path?>()
            val segments = ArrayList<IntArray>()

            val sections = root.get("sections")
            // A plain map must be valid as a whole, but in an indexed map entries without an
            // object map are skipped and a failing section is dropped, because addSection rejects
            // it before touching sources or segments.
            if (sections == null) {
                if (!addSection(root, 0, 0, toSource, sources, segments)) return null
            } else {
                if (!sections.isArray) return null
                for (section in sections.mapElements { it }) {
                    val map = section.get("map")?.takeIf(JsonNode::isObject) ?: continue
                    val offset = section.get("offset")
                    val line = offset?.get("line")?.takeIf { it.isIntegralNumber }?.asInt() ?: 0
                    val column = offset?.get("column")?.takeIf { it.isIntegralNumber }?.asInt() ?: 0
                    addSection(map, line, column, toSource, sources, segments)
                }
            }

            // earliest generated position (line << 32 | column) for each source line
            val positionIndex = HashMap<Long, Long>()
            segments.forEachIndexed { generatedLine, row ->
                for (i in 0 until row.size step 4) {
                    if (row[i + 1] < 0) continue
                    // With the line in the high bits, minOf keeps the earlier line first and then
                    // the earlier column on it.
                    positionIndex.merge(
                        keyOf(row[i + 1], row[i + 2]),
                        (generatedLine.toLong() shl 32) or row[i].toLong(),
                    ) { old, new -> minOf(old, new) }
                }
            }
            return SourceMap(sources, segments, positionIndex)
        }

        private fun addSection(
            section: JsonNode,
            lineOffset: Int,
            columnOffset: Int,
            toSource: (String) -> Path?,
            sources: MutableList<Path?>,
            segments: MutableList<IntArray>,
        ): Boolean {
            if (lineOffset < 0 || columnOffset < 0) return false
            val root = section.get("sourceRoot")?.takeIf { it.isString }?.asString().orEmpty()
            val sectionSources = section.get("sources")?.takeIf { it.isArray } ?: return false
            val names = sectionSources.mapElements { if (it.isString) it.asString() else null }
            val mappings = section.get("mappings")
            if (mappings != null && !mappings.isString) return false
            val decoded = runCatching { decodeMappings(mappings?.asString().orEmpty()) }.getOrNull() ?: return false
            // This section's source indices are shifted by the number of sources already collected
            // so they point into the combined list; null names keep their slot so the indices stay
            // aligned.
            val sourceOffset = sources.size
            // sourceRoot is prefixed only to relative names that are not URLs: root "src/" and
            // name "a.ts" give "src/a.ts".
            sources += names.map { it?.let { name -> toSource(if (root.isNotEmpty() && !name.startsWith("/") && "://" !in name) "${root.trimEnd('/')}/$name" else name) } }

            decoded.forEachIndexed { index, row ->
                val generatedLine = lineOffset + index
                // Pads with empty rows so that a section starting below the current end can
                // address its line.
                while (segments.size <= generatedLine) segments += IntArray(0)
                if (row.isNotEmpty()) {
                    val shifted = row.copyOf()
                    for (i in 0 until shifted.size step 4) {
                        // The column offset applies only to the section's first generated line;
                        // its later lines start from column zero.
                        if (index == 0) shifted[i] += columnOffset
                        if (shifted[i + 1] >= 0) shifted[i + 1] += sourceOffset
                    }
                    // Appends to any segments an earlier section already put on the same line.
                    segments[generatedLine] += shifted
                }
            }
            return true
        }

        private fun resolveSource(value: String, base: Path): Path? = when {
            value.startsWith("file://") -> runCatching { Path.of(URI(value)).normalize() }.getOrNull()
            value.startsWith("webpack://") -> runCatching {
                base.resolve(value.removePrefix("webpack://").substringAfter('/').removePrefix("./")).normalize()
            }.getOrNull()
            "://" in value -> null
            else -> runCatching { base.resolve(value).normalize() }.getOrNull()
        }

        /**
         * Packs the source index into the high 32 bits and the zero-based source line into the low
         * ones.
         */
        private fun keyOf(sourceIndex: Int, sourceLine: Int): Long = (sourceIndex.toLong() shl 32) or sourceLine.toLong()

        // decodes the VLQ mappings into one row per generated line of
        // (column, source, line, sourceColumn) quadruples; unmapped segments carry -1
        fun decodeMappings(mappings: String): List<IntArray> {
            val rows = ArrayList<IntArray>()
            var generatedColumn = 0
            var sourceIndex = 0
            var sourceLine = 0
            var sourceColumn = 0
            val fields = IntArray(5)
            // Only the generated column resets on each ';'; source index, line and column
            // accumulate as deltas across the whole string.
            for (line in mappings.split(';')) {
                generatedColumn = 0
                val row = ArrayList<Int>()
                for (segment in line.split(',')) {
                    if (segment.isEmpty()) continue
                    var field = 0
                    var value = 0
                    var shift = 0
                    for (c in segment) {
                        // Each Base64 digit carries five value bits, and bit 32 marks that more
                        // digits follow; characters outside the table throw, which makes
                        // addSection reject the section.
                        val digit = if (c.code < 128) base64Table[c.code] else -1
                        if (digit < 0) throw IllegalArgumentException("Bad source map character $c")
                        value += (digit and 31) shl shift
                        if (digit and 32 != 0) {
                            shift += 5
                        } else {
                            // The lowest bit is the sign, so 'C' (2) decodes to 1 and 'D' (3) to
                            // -1; fields past the fifth are read but discarded.
                            if (field < fields.size) fields[field] = if (value and 1 == 1) -(value ushr 1) else value ushr 1
                            field++
                            value = 0
                            shift = 0
                        }
                    }
                    generatedColumn += fields[0]
                    // Segments with fewer than four fields record only a column, and a fifth field
                    // is decoded but not stored.
                    if (field >= 4) {
                        sourceIndex += fields[1]
                        sourceLine += fields[2]
                        sourceColumn += fields[3]
                        row += listOf(generatedColumn, sourceIndex, sourceLine, sourceColumn)
                    } else {
                        row += listOf(generatedColumn, -1, -1, -1)
                    }
                }
                // An empty line still adds an empty row, so row indices keep matching generated
                // lines.
                rows += row.toIntArray()
            }
            return rows
        }

        /**
         * Maps the standard Base64 alphabet to digit values; every other ASCII code stays -1.
         */
        private val base64Table = IntArray(128) { -1 }.also { table ->
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".forEachIndexed { i, c -> table[c.code] = i }
        }
    }
}
