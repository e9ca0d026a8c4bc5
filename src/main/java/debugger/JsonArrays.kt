package debugger

import tools.jackson.databind.JsonNode

/**
 * The one JSON-array helper: maps the elements of an array node. A node that is no array
 * (missing, null, an object) has no elements.
 */
object JsonArrays {
    fun <T> map(node: JsonNode, transform: (JsonNode) -> T): List<T> =
        if (node.isArray) List(node.size()) { transform(node.get(it)) } else emptyList()

    fun <T> mapElements(node: JsonNode, transform: (JsonNode) -> T): List<T> = map(node, transform)
}

fun <T> JsonNode.mapElements(transform: (JsonNode) -> T): List<T> = JsonArrays.map(this, transform)

fun <T> JsonNode.toList(transform: (JsonNode) -> T): List<T> = JsonArrays.map(this, transform)
