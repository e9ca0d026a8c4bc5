package debugger

import tools.jackson.databind.JsonNode

/**
 * Helpers for formatting CDP `Runtime.RemoteObject` payloads:
 *
 * - `formatValue`       : short display string, e.g. `4`, `"str"`, `ƒ name()`
 * - `getClassName`      : class name, falling back to subtype and type
 * - `getCollectionSize` : the `(N)` size from the description of arrays, maps and sets
 */
internal object RemoteObjectFormatter {

    private val collectionSubtypes = setOf("array", "typedarray", "map", "set", "weakmap", "weakset")

    /**
     * Only a size at the very end counts, e.g. "Array(3)" gives 3; "Map(2) {...}" gives no match.
     */
    private val sizePattern = Regex("""\((\d+)\)$""")

    /** Convert a CDP `RemoteObject` to a short human-readable string. */
    fun formatValue(json: JsonNode?): String {
        if (json == null) return "undefined"
        val type = json["type"]?.asString()
        val subtype = json["subtype"]?.asString()
        val description = json["description"]?.asString()

        return when {
            // A missing value shows as "".
            type == "string" -> quote(json["value"]?.asString().orEmpty())
            type == "undefined" -> "undefined"
            // CDP reports null as type "object" with subtype "null", so this check must come
            // before the object branch.
            subtype == "null" -> "null"
            // Only the first line of the source is kept, and an empty description yields just "ƒ".
            type == "function" -> "ƒ ${description?.lineSequence()?.firstOrNull()?.trim().orEmpty()}".trimEnd()
            // CDP sends NaN, Infinity, -0 and bigints as unserializableValue with no value, so
            // this must come before the generic fallback.
            json.has("unserializableValue") -> json["unserializableValue"].asString()
            type == "object" || type == "symbol" -> description ?: type
            else -> description ?: json["value"]?.toString() ?: type ?: ""
        }
    }

    /** Best-effort class name for a RemoteObject. */
    fun getClassName(json: JsonNode?): String {
        if (json == null) return "undefined"
        return when (json["subtype"]?.asString()) {
            "null" -> "null"
            else -> json["className"]?.asString()
                ?: json["subtype"]?.asString()
                ?: json["type"]?.asString()
                ?: ""
        }
    }

    /** True if the node is a real object reference (not null). */
    fun hasObjectId(json: JsonNode?): Boolean =
        json != null && json["objectId"] != null && json["subtype"]?.asString() != "null"

    /**
     * Parses the trailing `(N)` size out of a collection's description.
     * Returns null if not a collection.
     */
    fun getCollectionSize(json: JsonNode?): Int? {
        if (json == null) return null
        val subtype = json["subtype"]?.asString() ?: return null
        if (subtype !in collectionSubtypes) return null
        val description = json["description"]?.asString().orEmpty()
        // A size too large for Int yields null rather than throwing.
        return sizePattern.find(description)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Builds a CallArgument (`Runtime.callFunctionOn`) pointing to this `RemoteObject`.
     */
    fun toCallArgument(json: JsonNode): Map<String, Any?> = when {
        json["objectId"] != null -> mapOf("objectId" to json["objectId"].asString())
        json.has("unserializableValue") -> mapOf("unserializableValue" to json["unserializableValue"].asString())
        // An empty argument passes undefined.
        json["type"]?.asString() == "undefined" -> emptyMap()
        else -> mapOf("value" to json["value"])
    }

    /** Wraps a string in double quotes, escaping tabs, newlines, quotes and backslashes. */
    private fun quote(value: String): String = buildString {
        append('"')
        for (c in value) {
            when (c) {
                '\t' -> append("\\t")
                '\n' -> append("\\n")
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                else -> append(c)
            }
        }
        append('"')
    }
}
