/*
 * Turns JDI values from a debugged VM into short one-line strings by reading the target's fields
 * directly, so boxed numbers, enums, big numbers, Optional and a set of JDK and Kotlin collection
 * and map layouts print as their contents. describe is the entry point, and formatValue dispatches
 * on the kind of value. Nested calls pass depth + 1, and from depth 2 arrays, collections, maps
 * and objects collapse to a bare label. The limits object caps string characters, shown elements
 * or entries, and shown fields, and every shortened result states how many items were left out.
 */
package debugger

import com.altatix.debugger.DebugLimits
import com.sun.jdi.ArrayReference
import com.sun.jdi.ArrayType
import com.sun.jdi.BooleanValue
import com.sun.jdi.ByteValue
import com.sun.jdi.CharValue
import com.sun.jdi.ClassType
import com.sun.jdi.DoubleValue
import com.sun.jdi.FloatValue
import com.sun.jdi.IntegerValue
import com.sun.jdi.LongValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.ShortValue
import com.sun.jdi.StringReference
import com.sun.jdi.Type
import com.sun.jdi.Value
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.math.min

/**
 * Renders JDI [Value]s as compact, human-readable text. It understands the JDK and Kotlin
 * collection layouts so a `List` shows its elements rather than an object dump.
 */
class ValueFormatter(private val limits: DebugLimits) {

    /** Top-level description of [value] (null, primitives, arrays, collections, objects). */
    fun describe(value: Value?): String {
        // Any exception from the nested field reads becomes the placeholder instead of reaching
        // the caller, including the ClassCastException the cast in readBigInteger can throw.
        return try {
            formatValue(value, 0)
        } catch (e: Exception) {
            "‹unavailable›"
        }
    }

    /** Short type name for a JDI [Type] (strips the package). */
    fun typeName(type: Type?): String = simpleClassName(type?.name() ?: return "null")

    /**
     * Branch order matters: StringReference and ArrayReference are ObjectReferences and CharValue
     * is a PrimitiveValue, so each must be matched before its more general branch. Depth is not
     * raised here; the callers pass depth + 1 for children.
     */
    private fun formatValue(value: Value?, depth: Int): String = when (value) {
        null -> "null"
        is StringReference -> quoteString(value.value())
        is CharValue -> "'${value.value()}'"
        is PrimitiveValue -> formatPrimitive(value)
        is ArrayReference -> formatArray(value, depth)
        is ObjectReference -> formatObject(value, depth)
        else -> value.toString()
    }

    /**
     * Chars never arrive here because formatValue quotes them first; the else branch covers any
     * other PrimitiveValue.
     */
    private fun formatPrimitive(value: PrimitiveValue): String = when (value) {
        is BooleanValue -> value.value().toString()
        is IntegerValue -> value.value().toString()
        is LongValue -> value.value().toString()
        is DoubleValue -> value.value().toString()
        is FloatValue -> value.value().toString()
        is ShortValue -> value.value().toString()
        is ByteValue -> value.value().toString()
        else -> value.toString()
    }

    private fun quoteString(s: String): String {
        // Truncation happens before escaping, so the limit counts source characters. With
        // stringChars = 5, "hello world" becomes "hello" (+6 more characters).
        val shown = if (s.length > limits.stringChars) s.substring(0, limits.stringChars) else s
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again.
        val escaped = shown
            .replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        val extra = s.length - shown.length
        return if (extra > 0) "\"$escaped\" (+$extra more characters)" else "\"$escaped\""
    }

    private fun formatArray(array: ArrayReference, depth: Int): String {
        val length = array.length()
        // Falls back to "?" when the array's type is not an ArrayType.
        val component = (array.type() as? ArrayType)?.componentTypeName()?.let { simpleClassName(it) } ?: "?"
        // A nested array at depth 2 shows only its type and length, for example int[3]; a
        // top-level int[][] lists its rows, and each row lists its ints.
        if (depth >= 2) return "$component[$length]"
        val elements = sampleElements(length) { f, t -> array.getValues(f, t) }
        return "$component[$length] ${formatElements(elements, length, depth)}"
    }

    /**
     * The numbered checks below run in order, and the first one that matches returns; an object
     * reaches the field dump only if no earlier case applies.
     */
    private fun formatObject(obj: ObjectReference, depth: Int): String {
        val ref = obj.referenceType()
        val name = ref.name()

        // 1. Boxed primitives and atomic wrappers -> just the inner value.
        boxedValueFields[name]?.let { field -> return formatValue(getFieldValue(obj, field), depth) }

        // 2. Enums -> the constant name.
        if (isEnumType(ref)) {
            // Reads the "name" field that enum constants inherit from java.lang.Enum; if it is not
            // readable as a string, the simple class name is shown.
            return (getFieldValue(obj, "name") as? StringReference)?.value() ?: simpleClassName(name)
        }

        // 3. Well-known value types -> their natural text.
        when (name) {
            "java.math.BigDecimal" -> return formatBigDecimal(obj) ?: formatFields(obj, depth)
            "java.math.BigInteger" -> return readBigInteger(obj)?.toString() ?: formatFields(obj, depth)
            "java.util.Optional" -> {
                val inner = getFieldValue(obj, "value")
                // A null "value" field means the Optional is empty.
                return if (inner == null) "Optional.empty" else "Optional[${formatValue(inner, depth + 1)}]"
            }
        }

        // 4. Collections -> "Name(size) [elements]".
        collectionContents(obj, name)?.let { (size, elements) ->
            val label = "${simpleClassName(name).substringBefore('$').ifEmpty { simpleClassName(name) }}($size)"
            // At depth 2 or more only the label, such as ArrayList(3), is shown.
            return if (depth >= 2) label else "$label ${formatElements(elements, size, depth)}"
        }

        // 5. Maps -> "Name(size) {k=v, ...}".
        mapEntries(obj, name)?.let { (size, entries) ->
            val label = "${simpleClassName(name)}($size)"
            if (depth >= 2) return label
            val body = entries.joinToString(", ") { (k, v) ->
                "${formatValue(k, depth + 1)}=${formatValue(v, depth + 1)}"
            }
            // An example: with size 30 and 20 entries read, this appends ", +10 more". When no
            // entries were read but size > 0, the leading comma is dropped.
            val more = size - entries.size
            val moreTxt = if (more > 0) (if (body.isEmpty()) "" else ", ") + "+$more more" else ""
            return "$label {$body$moreTxt}"
        }

        // 6. Generic object -> reflect over fields.
        return if (depth >= 2) "${simpleClassName(name)}{…}" else formatFields(obj, depth)
    }

    private fun formatFields(obj: ObjectReference, depth: Int): String {
        // Takes instance fields, inherited ones included, and drops static and synthetic ones;
        // limits.fields then caps how many are shown.
        val fields = obj.referenceType().allFields().filter { !it.isStatic() && !it.isSynthetic() }
        val shown = fields.take(limits.fields)
        // Fetches all shown fields in one batched call rather than one call per field.
        val values = obj.getValues(shown)
        val parts = shown.map { f -> "${f.name()}=${formatValue(values[f], depth + 1)}" }.toMutableList()
        val more = fields.size - shown.size
        if (more > 0) parts += "+$more more fields"
        return "${simpleClassName(obj.referenceType().name())}(${parts.joinToString(", ")})"
    }

    /**
     * The "+n more" suffix comes from the gap between the reported total and the number of values
     * actually fetched.
     */
    private fun formatElements(values: List<Value?>, total: Int, depth: Int): String {
        val parts = values.map { formatValue(it, depth + 1) }.toMutableList()
        val more = total - values.size
        if (more > 0) parts += "+$more more"
        return "[${parts.joinToString(", ")}]"
    }

    /**
     * Fetches only the first min(count, limits.elements) values, starting at index 0; an empty
     * source makes no fetch call.
     */
    private fun sampleElements(count: Int, fetch: (Int, Int) -> List<Value?>): List<Value?> {
        if (count == 0) return emptyList()
        return fetch(0, min(count, limits.elements))
    }

    /** Returns (size, elements-to-show) for a known collection class, or null. */
    private fun collectionContents(obj: ObjectReference, name: String): Pair<Int, List<Value?>>? {
        // Classes are recognised only by their exact runtime name, so subclasses fall through to
        // null and are then tried as maps or dumped as fields.
        return when (name) {
            // Read-only wrappers delegate to the backing collection in field "c".
            "java.util.Collections\$UnmodifiableList",
            "java.util.Collections\$UnmodifiableCollection",
            "java.util.Collections\$UnmodifiableSet",
            "java.util.Collections\$UnmodifiableRandomAccessList" -> {
                // Recurses on the wrapped collection; if its class is not recognised, the wrapper
                // is treated as unknown too.
                val inner = getFieldValue(obj, "c") as? ObjectReference ?: return null
                collectionContents(inner, inner.referenceType().name())
            }
            "kotlin.collections.EmptyList",
            "java.util.Collections\$EmptyList", "java.util.Collections\$EmptySet",
            "kotlin.collections.EmptySet" -> 0 to emptyList()
            "java.util.ImmutableCollections\$List12",
            "java.util.ImmutableCollections\$Set12" -> {
                // These classes hold one or two elements in e0 and e1.
                val e0 = getFieldValue(obj, "e0")
                val e1 = getFieldValue(obj, "e1")?.let {
                    // An e1 holding an instance of exactly java.lang.Object is treated as an empty
                    // second slot, so a one-element list reports size 1.
                    val isSentinel = (it as? ObjectReference)?.referenceType()?.name() == "java.lang.Object"
                    if (isSentinel) null else it
                }
                val els = listOfNotNull(e0, e1)
                els.size to els
            }
            "java.util.ImmutableCollections\$ListN",
            "java.util.ImmutableCollections\$SetN" -> {
                val arr = getFieldValue(obj, "elements") as? ArrayReference ?: return null
                // A SetN's null slots are empty and skipped; a ListN's slots are its elements,
                // nulls included (Stream.toList makes such lists).
                val all = arr.getValues().let { if (name.endsWith("ListN")) it else it.filterNotNull() }
                // The size counts every kept slot, but at most limits.elements of them are shown.
                all.size to all.take(limits.elements)
            }
            "java.util.HashSet", "java.util.LinkedHashSet" -> {
                // Backed by a map; reuse map iteration and keep the keys.
                val map = getFieldValue(obj, "map") as? ObjectReference ?: return null
                // A HashSet keeps its elements as keys of an inner map, so the map's size is
                // reused and only the keys of its entries are kept.
                val entries = mapEntries(map, map.referenceType().name()) ?: return null
                entries.first to entries.second.map { it.first }
            }
            "java.util.ArrayList", "java.util.Vector" -> {
                // elementData can be longer than the list, because spare capacity is kept, so the
                // logical count bounds the read: with capacity 10 and size 3 only indices 0 to 2
                // are fetched.
                val size = getIntField(obj, if (name == "java.util.Vector") "elementCount" else "size")
                val backing = getFieldValue(obj, "elementData") as? ArrayReference ?: return null
                size to sampleElements(size) { f, t -> backing.getValues(f, t) }
            }
            "java.util.Collections\$SingletonList", "java.util.Collections\$SingletonSet" ->
                1 to listOf(getFieldValue(obj, "element"))
            "java.util.Arrays\$ArrayList" -> {
                val arr = getFieldValue(obj, "a") as? ArrayReference ?: return null
                // This fixed-size view has exactly the length of its backing array "a".
                arr.length() to sampleElements(arr.length()) { f, t -> arr.getValues(f, t) }
            }
            else -> null
        }
    }

    /** Returns (size, entries-to-show) for a known map class, or null. */
    private fun mapEntries(obj: ObjectReference, name: String): Pair<Int, List<Pair<Value?, Value?>>>? {
        return when (name) {
            "java.util.HashMap", "java.util.concurrent.ConcurrentHashMap" -> hashEntries(obj, name)
            "java.util.TreeMap" -> {
                val out = mutableListOf<Pair<Value?, Value?>>()
                // An in-order walk of the red-black tree gives the entries in key order, while the
                // size comes from the map's own field.
                collectTreeEntries(getFieldValue(obj, "root") as? ObjectReference, out)
                getIntField(obj, "size") to out
            }
            "java.util.LinkedHashMap" -> {
                val out = mutableListOf<Pair<Value?, Value?>>()
                // Follows the head/after links, so entries come out in the map's linked order and
                // the walk stops once limits.elements entries are read. The exact-name match sends
                // LinkedHashMap here rather than to the HashMap bucket walk.
                var node = getFieldValue(obj, "head") as? ObjectReference
                while (node != null && out.size < limits.elements) {
                    out += getFieldValue(node, "key") to getFieldValue(node, "value")
                    node = getFieldValue(node, "after") as? ObjectReference
                }
                getIntField(obj, "size") to out
            }
            "java.util.Collections\$UnmodifiableMap" -> {
                val inner = getFieldValue(obj, "m") as? ObjectReference ?: return null
                mapEntries(inner, inner.referenceType().name())
            }
            "java.util.Collections\$EmptyMap", "kotlin.collections.EmptyMap" -> 0 to emptyList()
            "java.util.ImmutableCollections\$Map1" ->
                1 to listOf(getFieldValue(obj, "k0") to getFieldValue(obj, "v0"))
            "java.util.ImmutableCollections\$MapN" -> {
                val table = getFieldValue(obj, "table") as? ArrayReference ?: return null
                // The table stores keys and values alternately, and a null key marks an empty
                // slot: [k1, v1, null, null, k2, v2] gives 2 entries.
                val flat = table.getValues().chunked(2).filter { it[0] != null }
                flat.size to flat.take(limits.elements).map { it[0] to it[1] }
            }
            else -> null
        }
    }

    /**
     * Walks the bucket array in index order and follows each bucket's "next" chain, stopping once
     * limits.elements entries are collected.
     */
    private fun hashEntries(obj: ObjectReference, name: String): Pair<Int, List<Pair<Value?, Value?>>> {
        val out = mutableListOf<Pair<Value?, Value?>>()
        // ConcurrentHashMap nodes use "val" instead of "value".
        val valueField = if (name == "java.util.HashMap") "value" else "val"
        val table = getFieldValue(obj, "table") as? ArrayReference
        // For ConcurrentHashMap the size is baseCount plus the sum of every counter cell's value,
        // narrowed to Int.
        val size = if (name == "java.util.HashMap") {
            getIntField(obj, "size")
        } else {
            // Under contention part of the count sits in counterCells, which size() adds too.
            val cells = (getFieldValue(obj, "counterCells") as? ArrayReference)?.values.orEmpty()
                .sumOf { cell -> ((cell as? ObjectReference)?.let { getFieldValue(it, "value") } as? LongValue)?.value() ?: 0L }
            ((getFieldValue(obj, "baseCount") as? LongValue)?.value() ?: 0L).plus(cells).toInt()
        }
        var i = 0
        // A null table leaves the entry list empty while the size is still reported.
        while (table != null && i < table.length() && out.size < limits.elements) {
            var node = table.getValue(i++) as? ObjectReference
            while (node != null && out.size < limits.elements) {
                out += getFieldValue(node, "key") to getFieldValue(node, valueField)
                node = getFieldValue(node, "next") as? ObjectReference
            }
        }
        return size to out
    }

    /**
     * The limit is checked on entry and again after the left subtree, so a full list skips the
     * current key and everything to its right.
     */
    private fun collectTreeEntries(node: ObjectReference?, out: MutableList<Pair<Value?, Value?>>) {
        if (node == null || out.size >= limits.elements) return
        collectTreeEntries(getFieldValue(node, "left") as? ObjectReference, out)
        if (out.size < limits.elements) out += getFieldValue(node, "key") to getFieldValue(node, "value")
        collectTreeEntries(getFieldValue(node, "right") as? ObjectReference, out)
    }

    private fun formatBigDecimal(obj: ObjectReference): String? {
        // BigDecimal keeps small unscaled values in intCompact; the value Long.MIN_VALUE means the
        // unscaled value is held in intVal instead.
        val scale = getIntField(obj, "scale")
        val compact = getFieldValue(obj, "intCompact") as? LongValue ?: return null
        if (compact.value() != Long.MIN_VALUE) {
            // An example: intCompact 12345 with scale 2 gives "123.45"; toPlainString avoids
            // exponent notation.
            return BigDecimal.valueOf(compact.value(), scale).toPlainString()
        }
        val unscaled = readBigInteger(getFieldValue(obj, "intVal") as? ObjectReference ?: return null)
            ?: return null
        return BigDecimal(unscaled, scale).toPlainString()
    }

    /** Rebuilds a [BigInteger] from its sign-magnitude limb array. */
    private fun readBigInteger(obj: ObjectReference): BigInteger? {
        // mag holds the magnitude as big-endian 32-bit ints and signum gives the sign.
        val signum = getIntField(obj, "signum")
        val mag = getFieldValue(obj, "mag") as? ArrayReference ?: return null
        var magnitude = BigInteger.ZERO
        for (limb in mag.getValues()) {
            // Each limb is masked to its unsigned value before it is shifted in, so mag [1, 0]
            // yields 4294967296; a negative signum then negates the result.
            magnitude = magnitude.shiftLeft(32).or(
                BigInteger.valueOf((limb as IntegerValue).value().toLong() and 0xFFFFFFFFL)
            )
        }
        return if (signum < 0) magnitude.negate() else magnitude
    }

    // ----- reflection helpers -----

    private fun isEnumType(type: Type): Boolean {
        // Walks the superclass chain up to java.lang.Enum; interface or array types are not
        // ClassTypes and yield false.
        var c = type as? ClassType
        while (c != null) {
            if (c.name() == "java.lang.Enum") return true
            c = c.superclass()
        }
        return false
    }

    private fun getFieldValue(obj: ObjectReference, name: String): Value? {
        // Returns null when the class has no field of this name, which lets the callers above
        // reject a layout they do not match.
        val field = obj.referenceType().fieldByName(name) ?: return null
        return obj.getValue(field)
    }

    /**
     * A missing field or one that is not an int yields 0.
     */
    private fun getIntField(obj: ObjectReference, name: String): Int =
        (getFieldValue(obj, name) as? IntegerValue)?.value() ?: 0

    /**
     * Keeps the text after the last dot and turns nested-class separators into dots, so
     * "java.util.Map$Entry" becomes "Map.Entry".
     */
    private fun simpleClassName(name: String): String =
        name.substringAfterLast('.').replace('$', '.')

    /**
     * Looked up by exact class name. The inner value goes back through formatValue, so an Integer
     * holding 5 prints 5 and a Character prints quoted.
     */
    companion object {
        /** Fields whose inner value should be shown directly for common wrappers. */
        private val boxedValueFields = mapOf(
            "java.lang.Integer" to "value", "java.lang.Long" to "value",
            "java.lang.Short" to "value", "java.lang.Byte" to "value",
            "java.lang.Double" to "value", "java.lang.Float" to "value",
            "java.lang.Boolean" to "value", "java.lang.Character" to "value",
            "java.util.concurrent.atomic.AtomicInteger" to "value",
            "java.util.concurrent.atomic.AtomicLong" to "value",
        )
    }
}
