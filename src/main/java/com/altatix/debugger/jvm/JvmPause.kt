package com.altatix.debugger.jvm

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugLiveFrameResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugVariableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ArrayReference
import com.sun.jdi.ClassNotLoadedException
import com.sun.jdi.ClassType
import com.sun.jdi.Field
import com.sun.jdi.IncompatibleThreadStateException
import com.sun.jdi.InvalidTypeException
import com.sun.jdi.InvocationException
import com.sun.jdi.ObjectCollectedException
import com.sun.jdi.ObjectReference
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.Value
import debugger.VmContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One stop of a thread in the debugged JVM: its frames, their variables, and the values
 * handed out so they can be expanded or changed later.
 */
internal class JvmPause(
    val id: String,
    val thread: ThreadReference,
    private val reason: String,
    private val message: String?,
    private val runId: String,
    private val tools: VmContext,
) {
    /** Expandable values, by the reference id handed out for them. */
    private val valueCache = ConcurrentHashMap<String, Value>()

    /** Slots of variables the user can change, by the slot id handed out for them. */
    private val slotCache = ConcurrentHashMap<String, Slot>()

    /**
     * One counter serves both reference ids ("~r") and slot ids ("~s"), so no two ids handed out
     * in this pause are the same.
     */
    private val counter = AtomicInteger()

    fun toPauseResponse(): DebugPauseResponse =
        DebugPauseResponse(
            id = id,
            runId = runId,
            instanceName = "",
            threadId = thread.uniqueID(),
            threadName = thread.name(),
            reason = reason,
            message = message,
            frames = buildLiveFrames(),
        )

    /** One entry per frame, each with an id made of this pause's id and the frame's index. */
    private fun buildLiveFrames(): List<DebugLiveFrameResponse> {
        // A thread that is not suspended has no frames to read, so the pause shows none.
        val frames = try {
            thread.frames()
        } catch (_: IncompatibleThreadStateException) {
            return emptyList()
        }
        return frames.mapIndexed { index, frame ->
            val location = frame.location()
            val resolved = tools.resolver.sourceFileOf(location)
            // The JVM's own source path is only looked up when the resolver has no file.
            val path = if (resolved == null) runCatching { location.sourcePath() }.getOrNull() else null
            DebugLiveFrameResponse(
                id = "$id~$index",
                name = "${simpleName(location.declaringType().name())}.${location.method().name()}",
                path = resolved,
                line = location.lineNumber(),
                sourcePath = path,
            )
        }
    }

    /** For a frame id that belongs to this pause, the index of its frame; for anything else, null. */
    fun parseFrameIndex(frameId: String): Int? {
        val prefix = "$id~"
        if (!frameId.startsWith(prefix)) return null
        // The prefix check comes first, so ids from other pauses are rejected. With id "p1",
        // "p1~3" gives 3, while a reference id like "p1~r5" gives null.
        return frameId.substringAfterLast("~").toIntOrNull()
    }

    /** The language of a frame's source file, by its extension; null if it cannot be told. */
    fun frameLanguage(frameIndex: Int): String? {
        val name = runCatching { thread.frame(frameIndex).location().sourceName() }.getOrNull() ?: return null
        return when {
            name.endsWith(".kt") || name.endsWith(".kts") -> "kotlin"
            name.endsWith(".java") -> "java"
            else -> null
        }
    }

    /** The local variables of one frame, sorted by name, followed by `this` when the frame has one. */
    fun listVariables(frameIndex: Int): DebugVariablesResponse {
        val frame = thread.frame(frameIndex)
        // visibleVariables throws AbsentInformationException for code built without local variable
        // tables. In that case only `this` is listed.
        val variables = try {
            frame.visibleVariables().sortedBy { it.name() }
                .map { variable ->
                    val value = frame.getValue(variable)
                    val slot = Slot.Local(frameIndex, variable.name(), variable.typeName())
                    toVariableResponse(variable.name(), value, variable.typeName(), slot)
                }
        } catch (_: AbsentInformationException) {
            emptyList()
        }
        val thisVariable = thisObjectOf(frame)?.let {
            listOf(toVariableResponse("this", it, it.referenceType().name(), slot = null))
        } ?: emptyList()
        val all = variables + thisVariable
        return DebugVariablesResponse(variables = all, totalCount = all.size)
    }

    /**
     * This is null in static and native methods, and then no `this` row is added.
     */
    private fun thisObjectOf(frame: StackFrame): ObjectReference? = frame.thisObject()

    fun toVariableResponse(
        name: String,
        value: Value?,
        declaredType: String? = null,
        slot: Slot? = null,
    ): DebugVariableResponse {
        val typeName = if (value != null) {
            tools.formatter.typeName(value.type())
        } else {
            // Without a value, the declared type's simple name is shown, or "null" when none is
            // given.
            simpleName(declaredType ?: "null")
        }
        val valueText = tools.formatter.describe(value)
        // Empty arrays, strings, boxed numbers and enum constants get no reference id. That is why
        // value!! below is only reached for a non-null value.
        val expandable = when (value) {
            is ArrayReference -> value.length() > 0
            is StringReference -> false
            is ObjectReference -> !isValueType(value)
            else -> false
        }
        return DebugVariableResponse(
            name = name,
            type = typeName,
            value = valueText,
            objectId = if (expandable) retainValue(value!!) else null,
            size = (value as? ArrayReference)?.length(),
            // Only a variable that can be written back gets a slot id.
            slot = slot?.let {
                // A new slot id is issued every time, even for the same variable, so slotCache
                // keeps growing until releaseAll.
                val id = "$id~s${counter.incrementAndGet()}"
                slotCache[id] = it
                id
            },
        )
    }

    fun listChildren(key: String, offset: Int, limit: Int): DebugVariablesResponse? {
        val root = valueCache[key] ?: return null
        val children = when (root) {
            is ArrayReference -> (0 until root.length()).map { index ->
                LazyVariable("[$index]", { root.getValue(index) }, Slot.Element(root, index))
            }

            is ObjectReference -> collectionChildren(root) ?: fieldChildren(root)
            else -> emptyList()
        }
        // Only rows on the page read their values. For example, with 25 children, offset 20 and
        // limit 10, five rows are returned and total is 25.
        val page = children.drop(offset).take(limit).map {
            toVariableResponse(it.label, it.valueSupplier(), declaredType = null, slot = it.slot)
        }
        return DebugVariablesResponse(variables = page, totalCount = children.size, start = offset)
    }

    /**
     * The entries of a Map or the elements of a Collection, read through the target VM; null for
     * anything else or when those calls fail.
     */
    private fun collectionChildren(obj: ObjectReference): List<LazyVariable>? {
        // Map is tested before Collection. Only class types are checked, so an array or interface
        // type gives null here.
        val type = obj.referenceType() as? ClassType ?: return null
        val interfaces = type.allInterfaces().map { it.name() }.toSet()
        // Only these two failures turn into null. In that case the object falls back to its fields
        // in listChildren, and any other exception propagates.
        return try {
            when {
                "java.util.Map" in interfaces -> {
                    val entrySet = invokeNoArgMethod(obj, "entrySet") as? ObjectReference ?: return null
                    val array = invokeNoArgMethod(entrySet, "toArray") as? ArrayReference ?: return null
                    // The array is kept so its elements stay reachable between page requests.
                    // Entries are read from it by index later.
                    retainValue(array)
                    // Each key is read through the target VM for every entry when the list is
                    // built. Only the value waits for its page.
                    array.values.map { entry ->
                        val pair = entry as ObjectReference
                        LazyVariable(
                            label = tools.formatter.describe(invokeNoArgMethod(pair, "getKey")),
                            valueSupplier = { invokeNoArgMethod(pair, "getValue") },
                        )
                    }
                }

                "java.util.Collection" in interfaces -> {
                    val array = invokeNoArgMethod(obj, "toArray") as? ArrayReference ?: return null
                    retainValue(array)
                    (0 until array.length()).map { index ->
                        LazyVariable("[$index]", { array.getValue(index) })
                    }
                }

                else -> null
            }
        } catch (_: IncompatibleThreadStateException) {
            null
        } catch (_: InvocationException) {
            null
        }
    }

    /**
     * Inherited instance fields are included. Static fields are left out.
     */
    private fun fieldChildren(obj: ObjectReference): List<LazyVariable> =
        obj.referenceType().allFields()
            .filter { !it.isStatic }
            .map { field ->
                LazyVariable(
                    label = field.name(),
                    valueSupplier = { obj.getValue(field) },
                    slot = Slot.Member(obj, field),
                )
            }

    /**
     * Writes a new value into the variable behind the slot id [key]. [update] makes the value from
     * a frame index and the type name the slot expects. Null when the slot id is unknown.
     */
    fun setVariableValue(key: String, update: (frameIndex: Int, typeName: String) -> Value?): DebugEvaluationResponse? {
        val slot = slotCache[key] ?: return null
        return try {
            when (slot) {
                is Slot.Local -> {
                    // The value is built before the frame is checked. Member and Element slots
                    // pass 0 as the frame index.
                    val value = update(slot.frame, slot.typeName)
                    // The frame is fetched again by index rather than kept, because a StackFrame
                    // from an earlier suspension can no longer be used.
                    val frame = thread.frame(slot.frame)
                    val target = frame.visibleVariableByName(slot.name)
                        ?: return DebugEvaluationResponse(
                            error = "`${slot.name}` is no longer in scope.",
                        )
                    frame.setValue(target, value)
                    DebugEvaluationResponse(result = toVariableResponse(slot.name, value, slot.typeName, slot))
                }

                is Slot.Member -> {
                    val value = update(0, slot.field.typeName())
                    slot.target.setValue(slot.field, value)
                    DebugEvaluationResponse(result = toVariableResponse(slot.field.name(), value, slot.field.typeName(), slot))
                }

                is Slot.Element -> {
                    // The element type is the array's type name without its trailing "[]".
                    val typeName = slot.array.referenceType().name().removeSuffix("[]")
                    val value = update(0, typeName)
                    slot.array.setValue(slot.index, value)
                    DebugEvaluationResponse(
                        result = toVariableResponse("[${slot.index}]", value, declaredType = null, slot = slot),
                    )
                }
            }
        } catch (e: InvalidTypeException) {
            DebugEvaluationResponse(
                error = "That value is not of the variable's type: ${e.message ?: "a different type"}.",
            )
        } catch (_: ClassNotLoadedException) {
            DebugEvaluationResponse(
                error = "The variable's type is not loaded in the program yet, so nothing can be given to it.",
            )
        } catch (_: IncompatibleThreadStateException) {
            DebugEvaluationResponse(
                error = "This thread is not stopped at a breakpoint or a step, so its variables cannot be changed.",
            )
        } catch (_: AbsentInformationException) {
            DebugEvaluationResponse(
                error = "This code was compiled without its variables' names (javac -g), so they cannot be changed.",
            )
        }
    }

    /** Calls [obj]'s first method with this name and no arguments, on this pause's thread. */
    private fun invokeNoArgMethod(obj: ObjectReference, name: String): Value? {
        // This picks the first no-arg overload, and null means the method has none.
        val method = obj.referenceType().methodsByName(name)
            .firstOrNull { it.argumentTypeNames().isEmpty() } ?: return null
        // INVOKE_SINGLE_THREADED resumes only this thread for the call, and the other threads stay
        // suspended. The call throws IncompatibleThreadStateException unless the thread was
        // suspended by an event.
        return obj.invokeMethod(thread, method, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED)
    }

    private fun isValueType(obj: ObjectReference): Boolean {
        // These types are shown by their value text alone.
        if (obj.referenceType().name() in valueTypeNames) return true
        // Enum constants are not expanded either.
        return (obj.referenceType() as? ClassType)?.isEnum == true
    }

    /**
     * Caches [value] under a new reference id and keeps the target VM from collecting it, so
     * the id can still be expanded later in this pause.
     */
    private fun retainValue(value: Value): String {
        // Collection is disabled so the id still resolves on a later request. A value that was
        // already collected is cached anyway.
        val id = "$id~r${counter.incrementAndGet()}"
        try {
            (value as? ObjectReference)?.disableCollection()
        } catch (_: ObjectCollectedException) {
            // Already collected; it is cached all the same.
        }
        valueCache[id] = value
        return id
    }

    /** Lets the target VM collect every value this pause kept, and forgets all reference and slot ids. */
    fun releaseAll() {
        // Every value kept by retainValue stays uncollectable in the target VM until this runs.
        // Failures such as a disconnected VM are ignored so the rest are still released and both
        // caches are still cleared.
        for (value in valueCache.values) {
            try {
                (value as? ObjectReference)?.enableCollection()
            } catch (_: Exception) {
                // Nothing more can be done for a value that cannot be released.
            }
        }
        valueCache.clear()
        slotCache.clear()
    }

    /**
     * For example, "java.util.List" gives "List" and "a.B$C" gives "B$C".
     */
    private fun simpleName(name: String): String = name.substringAfterLast('.')

    /** A child row whose value is only read when its page is shown. */
    private class LazyVariable(
        val label: String,
        val valueSupplier: () -> Value?,
        val slot: Slot? = null,
    )

    /** Where an editable variable lives, so a new value can be written back to it. */
    sealed interface Slot {
        // The frame is held as an index, not as a StackFrame.
        data class Local(val frame: Int, val name: String, val typeName: String) : Slot

        data class Member(val target: ObjectReference, val field: Field) : Slot

        data class Element(val array: ArrayReference, val index: Int) : Slot
    }

    companion object {
        /** Types shown by their value alone and never expanded. */
        private val valueTypeNames = setOf(
            "java.lang.String",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Double",
            "java.lang.Float",
            "java.lang.Short",
            "java.lang.Byte",
            "java.lang.Boolean",
            "java.lang.Character",
            "java.math.BigDecimal",
            "java.math.BigInteger",
        )
    }
}
