package debugger

import com.altatix.client.Json
import com.altatix.client.response.DebugTableResponse
import tools.jackson.databind.JsonNode
import java.util.Base64

/** Turns `DataFrame` / `Series` / `ndarray` values into a row-by-row table on the Python side. */
object PythonTableReader {
    private val tableTypes = setOf("DataFrame", "Series", "ndarray")

    /**
     * Read and base64-encoded once, on the first table request, so a missing resource fails that
     * request rather than loading of this object.
     */
    private val tableScript: String by lazy { loadTableScript() }

    /** Whether values of this type can be shown as a table. */
    fun isTableType(typeName: String): Boolean = typeName in tableTypes

    /**
     * Builds an expression that evaluates [expression] and returns a window of rows and columns.
     */
    fun buildTableExpression(
        expression: String,
        start: Long,
        rowCount: Int,
        columnStart: Int,
        columnCount: Int,
    ): String {
        // Base64 text has no quotes or newlines, so the whole script fits inside the single-quoted
        // Python literal without escaping.
        // exec the helper into a fresh namespace and call `_wtfcode_table` from it.
        return "(lambda g, v: (exec(__import__('base64').b64decode('$tableScript').decode(), g), " +
            "g['_wtfcode_table'](v, $start, $rowCount, $columnStart, $columnCount))[1])({}, ($expression))"
    }

    /** Parses the response produced by the expression above. */
    fun parseTableResponse(raw: String): DebugTableResponse {
        // The debugger may return the result as a quoted string repr, so a matching pair of outer
        // quotes is stripped before decoding.
        val cleaned = raw.trim().removeSurrounding("'").removeSurrounding("\"")
        // The decoded bytes are JSON; bad base64 throws IllegalArgumentException.
        val root = Json.mapper.readTree(Base64.getDecoder().decode(cleaned))
        return DebugTableResponse(
            kind = root.get("kind")?.asString().orEmpty(),
            type = root.get("type")?.asString().orEmpty(),
            shape = root.get("shape")?.let { JsonArrays.mapElements(it) { n -> n.asLong() } } ?: emptyList(),
            columns = nodeStrings(root.get("columns")),
            dtypes = nodeStrings(root.get("dtypes")),
            index = nodeStrings(root.get("index")),
            rows = root.get("rows")?.let { JsonArrays.mapElements(it) { n -> JsonArrays.mapElements(n, ::nodeToString) } } ?: emptyList(),
            start = root.get("start")?.asLong() ?: 0,
            total = root.get("total")?.asLong() ?: 0,
            columnStart = root.get("columnStart")?.asInt() ?: 0,
            columnTotal = root.get("columnTotal")?.asInt() ?: 0,
            note = root.get("note")?.takeIf { !it.isNull }?.asString(),
        )
    }

    /**
     * A missing field yields an empty list.
     */
    private fun nodeStrings(node: JsonNode?): List<String> = node?.let { JsonArrays.mapElements(it) { n -> n.asString() } } ?: emptyList()

    /**
     * Null cells stay null, strings lose their JSON quotes, and numbers or nested values keep
     * their JSON text, e.g. 3.5 becomes "3.5".
     */
    private fun nodeToString(node: JsonNode): String? =
        if (node.isNull) null else if (node.isString) node.asString() else node.toString()

    private fun loadTableScript(): String {
        val resource = PythonTableReader::class.java.getResourceAsStream("/debugger/python/table.py")
            ?: error("The table reader is missing from this build.")
        return Base64.getEncoder().encodeToString(resource.use { it.readBytes() })
    }
}
