/*
 * Holds one stop of a Node program under V8's debugger and answers the browser's requests about
 * it: the stack, each frame's variables, pages of an object's properties, evaluations and
 * assignments. Values are never sent out with V8's own object ids. Instead toVariableResponse and
 * storeObjectRef mint refs prefixed with pauseId and record them, and getPropertyPage and
 * setVariableValue look those refs up, returning null for any ref they do not hold. Property lists
 * come from Runtime.getProperties and are cached per V8 object id, and each assignment clears or
 * patches that cache so that later reads see the new value.
 */
package com.altatix.debugger.node

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugLiveFrameResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugVariableResponse
import com.altatix.client.response.DebugVariablesResponse
import debugger.DebugSocketClient
import debugger.DebuggerException
import debugger.RemoteObjectFormatter
import debugger.ScriptSource
import debugger.toList
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One point a program stopped at, with what is needed to show it and to read and set its variables.
 *
 * Values inside the program are handed out behind opaque ids that map back to V8's own ids here.
 */
class NodePause(
    val pauseId: String,
    private val reason: String,
    private val message: String?,
    private val runId: String,
    val callFrames: List<JsonNode>,
    private val cdp: DebugSocketClient,
    private val scripts: Map<String, ScriptSource>,
    private val thread: String,
) {
    /**
     * A single counter feeds both object refs and slot refs, so no two refs from this pause
     * collide. For example, the third ref minted is either "<pauseId>~r3" or "<pauseId>~s3".
     */
    private val idCounter = AtomicInteger()
    /**
     * Maps a browser-facing ref to V8's objectId.
     */
    private val objectIdsByRef = ConcurrentHashMap<String, String>()
    /**
     * Keyed by V8 objectId. In each pair, a null value marks a getter-only property and unsetNode
     * marks a property with neither a value nor a getter.
     */
    private val propertyCache = ConcurrentHashMap<String, List<Pair<String, JsonNode?>>>()
    /**
     * A slot entry is added on each toVariableResponse call that has a slot and is never removed,
     * so slot refs stay valid for the whole pause.
     */
    private val slotsByRef = ConcurrentHashMap<String, Slot>()

    /** Where a variable lives, and what writing to it does. */
    private sealed interface Slot {
        /** A variable in scope — assigned with `Debugger.setVariableValue`. */
        data class Scope(val frame: String, val scope: Int, val name: String) : Slot

        /** A property of an object. */
        data class Property(val objectId: String, val name: String) : Slot
    }

    /** The picture for the browser to draw. */
    fun toPauseResponse(): DebugPauseResponse =
        DebugPauseResponse(
            id = pauseId,
            runId = runId,
            instanceName = "",
            threadId = 1,
            threadName = thread,
            reason = reason,
            message = message,
            frames = callFrames.mapIndexed { index, frame ->
                val location = frame.get("location")
                // A missing location or scriptId makes the lookup miss, which leaves script null
                // and falls through to the fallback below.
                val script = scripts[location?.get("scriptId")?.asString()]
                val line = location?.get("lineNumber")?.asInt() ?: 0
                val column = location?.get("columnNumber")?.asInt() ?: 0
                // Without a script mapping, V8's zero-based line is reported one-based.
                val mapped = script?.mapPosition(line, column)
                    ?: Triple(null, line + 1, frame.get("url")?.asString())
                // The frame id encodes the index into callFrames, which findCallFrame later parses
                // back.
                DebugLiveFrameResponse(
                    id = "$pauseId~f$index",
                    name = frame.get("functionName")?.asString().orEmpty().ifEmpty { "(anonymous)" },
                    path = mapped.first,
                    line = mapped.second,
                    sourcePath = mapped.third,
                )
            },
        )

    /** The file you stopped in, if it's your code rather than a library. */
    fun getUserScriptPath(): String? {
        // Only the top frame counts. A frame without a location, or one whose script is unknown,
        // gives null.
        val location = callFrames.firstOrNull()?.get("location") ?: return null
        val script = scripts[location.get("scriptId")?.asString()] ?: return null
        val line = location.get("lineNumber")?.asInt() ?: 0
        val column = location.get("columnNumber")?.asInt() ?: 0
        // A position the script cannot map gives null rather than a raw URL.
        val url = script.mapPosition(line, column)?.first ?: return null
        // Adding "/" to the path also catches a path that ends in "node_modules". For example,
        // "app/node_modules/x/a.js" and "node_modules/x.js" give null, while "src/app.js" is
        // returned.
        return url.takeUnless { "node_modules/" in "$it/" || it.startsWith("node_modules") }
    }

    private fun findCallFrame(frameId: String): JsonNode? {
        // Ids from another pause are rejected, so an index is never applied to the wrong stack.
        // "<pauseId>~f2" yields callFrames[2], and an index that is not a number or is out of
        // range yields null.
        if (!frameId.startsWith("$pauseId~f")) return null
        val index = frameId.substringAfterLast("~f").toIntOrNull() ?: return null
        return callFrames.getOrNull(index)
    }

    fun getFrameVariables(frameId: String): DebugVariablesResponse? {
        val frame = findCallFrame(frameId) ?: return null
        // Every Scope slot stores this id so that setVariableValue can find the frame again when
        // it writes.
        val frameRef = frame.get("callFrameId")?.asString().orEmpty()
        val variables = mutableListOf<DebugVariableResponse>()
        val scopes = mutableListOf<DebugVariableResponse>()
        // The index is the scope's position in scopeChain, which is the scopeNumber that
        // Debugger.setVariableValue expects. Skipping a scope that has no objectId still advances
        // the index, so the numbers stay aligned with V8's chain.
        frame.get("scopeChain")?.toList { it }.orEmpty()
            .forEachIndexed { index, scope ->
                val objectId = scope.get("object")?.get("objectId")?.asString() ?: return@forEachIndexed
                // Local, block and catch scopes are expanded inline. Scope types not named here
                // produce no entry.
                when (scope.get("type")?.asString().orEmpty()) {
                    "local", "block", "catch" ->
                        fetchProperties(objectId).forEach { (name, value) ->
                            variables.add(toVariableResponse(name, value, Slot.Scope(frameRef, index, name)))
                        }
                    // Shown as a single entry, expanded on demand.
                    "global", "module", "script" -> scopes.add(
                        DebugVariableResponse(
                            name = when (scope.get("type")?.asString()) {
                                "module" -> "Module"
                                "script" -> "Script"
                                else -> "Global"
                            },
                            type = "scope",
                            value = "",
                            objectId = storeObjectRef(objectId),
                        ),
                    )
                    "closure" -> scopes.add(
                        DebugVariableResponse(
                            name = scope.get("name")?.asString()?.takeIf(String::isNotBlank)
                                ?.let { "Closure ($it)" } ?: "Closure",
                            type = "scope",
                            value = "",
                            objectId = storeObjectRef(objectId),
                        ),
                    )
                }
            }
        // `this` is omitted when it is undefined or is the global object.
        val thisValue = frame.get("this")?.takeIf {
            it.get("type")?.asString() != "undefined" && it.get("className")?.asString() != "global"
        }
        // Entries come in this order: variables, then `this`, then the collapsed scopes. `this`
        // gets no slot, so it cannot be assigned.
        val all = variables + listOfNotNull(thisValue?.let { toVariableResponse("this", it, null) }) + scopes
        return DebugVariablesResponse(variables = all, totalCount = all.size)
    }

    fun getPropertyPage(objectId: String, start: Int, count: Int): DebugVariablesResponse? {
        // An unknown ref gives null.
        val cdpObjectId = objectIdsByRef[objectId] ?: return null
        val properties = fetchProperties(cdpObjectId)
        // The whole cached list is sliced. For example, start=100 and count=50 over 230 properties
        // returns entries 100–149 with totalCount 230. Getter-only entries (a null value) get no
        // slot, so they cannot be assigned.
        val variables = properties.drop(start).take(count).map { (name, value) ->
            toVariableResponse(name, value, value?.let { Slot.Property(cdpObjectId, name) })
        }
        return DebugVariablesResponse(variables = variables, totalCount = properties.size, start = start)
    }

    /** An object's properties, cached for this pause. */
    private fun fetchProperties(objectId: String): List<Pair<String, JsonNode?>> =
        propertyCache.getOrPut(objectId) {
            // ConcurrentMap.getOrPut can run this block twice under a race, and the first list
            // stored is the one kept.
            try {
                val response = cdp.request(
                    "Runtime.getProperties",
                    mapOf("objectId" to objectId, "ownProperties" to true, "generatePreview" to false),
                )
                // `__proto__` is dropped. A property with a value keeps it, an accessor with a
                // getter maps to null, and one with neither maps to unsetNode.
                val own = response.get("result")?.toList { it }.orEmpty()
                    .filter { it.get("name")?.asString() != "__proto__" }
                    .map { it.get("name")?.asString().orEmpty() to (it.get("value") ?: it.takeUnless { node -> node.has("get") }?.let { unsetNode }) }
                // Internal properties are appended after the own ones, with [[Prototype]]
                // excluded.
                val internal = response.get("internalProperties")?.toList { it }.orEmpty()
                    .filter { it.get("name")?.asString() != "[[Prototype]]" }
                    .map { it.get("name")?.asString().orEmpty() to it.get("value") }
                own + internal
            } catch (e: DebuggerException) {
                // A value that can't be read is logged and shows no properties.
                System.err.println("Debugger: could not read a value's properties in run $runId: ${e.message}")
                // The empty list is cached as well, so a failed read is not retried during this
                // pause.
                emptyList()
            }
        }

    fun evaluateOnFrame(frameId: String, expression: String): DebugEvaluationResponse? {
        val frame = findCallFrame(frameId) ?: return null
        return try {
            // The expression text serves as the name. Without a slot the result cannot be
            // assigned, but an object result still gets a ref so it can be expanded.
            DebugEvaluationResponse(result = toVariableResponse(expression, evaluate(frame, expression), null))
        } catch (e: DebuggerException) {
            DebugEvaluationResponse(error = e.message)
        }
    }

    private fun evaluate(frame: JsonNode, expression: String): JsonNode {
        val response = cdp.request(
            "Debugger.evaluateOnCallFrame",
            mapOf(
                "callFrameId" to frame.get("callFrameId")?.asString(),
                "expression" to expression,
                "objectGroup" to "wtfcode",
                "silent" to true,
            ),
        )
        // A thrown exception becomes a DebuggerException carrying only the first line of its
        // description, such as "ReferenceError: x is not defined" without the stack.
        response.get("exceptionDetails")?.let {
            throw DebuggerException(
                it.get("exception")?.get("description")?.asString()?.lineSequence()?.firstOrNull()
                    ?: it.get("text")?.asString() ?: "It threw.",
            )
        }
        return response.get("result") ?: throw DebuggerException("V8 gave no value.")
    }

    fun setVariableValue(slotRef: String, expression: String): DebugEvaluationResponse? {
        // An unknown slot ref gives null.
        val slot = slotsByRef[slotRef] ?: return null
        return try {
            when (slot) {
                is Slot.Scope -> {
                    val frame = callFrames.firstOrNull { it.get("callFrameId")?.asString() == slot.frame }
                        ?: return DebugEvaluationResponse(error = "That frame is gone.")
                    // The expression is evaluated in the same frame as the variable, so it can
                    // refer to that frame's other locals.
                    val value = evaluate(frame, expression)
                    cdp.request(
                        "Debugger.setVariableValue",
                        mapOf(
                            "scopeNumber" to slot.scope,
                            "variableName" to slot.name,
                            "newValue" to RemoteObjectFormatter.toCallArgument(value),
                            "callFrameId" to slot.frame,
                        ),
                    )
                    // The scope object V8 gave with the stop is a copy: its list keeps the new value here.
                    val scope = frame.get("scopeChain")?.get(slot.scope)?.get("object")?.get("objectId")?.asString()
                    // The scope's list is read before the cache is cleared, and the written name
                    // is replaced with the new value.
                    val kept = scope?.let { fetchProperties(it).map { p -> if (p.first == slot.name) p.first to value else p } }
                    propertyCache.clear() // Any cached object may hold the changed variable.
                    // Re-inserting after clear() keeps the patched list; in the other order it
                    // would be wiped.
                    if (scope != null && kept != null) propertyCache[scope] = kept
                    // toVariableResponse mints a fresh slot ref, but the original ref is returned
                    // so the browser keeps addressing the same slot.
                    DebugEvaluationResponse(result = toVariableResponse(slot.name, value, slot).copy(slot = slotRef))
                }
                is Slot.Property -> {
                    // A Property slot records no frame, so the new value is evaluated in the top
                    // frame.
                    val frame = callFrames.firstOrNull()
                        ?: return DebugEvaluationResponse(error = "That frame is gone.")
                    val value = evaluate(frame, expression)
                    // The target object becomes `this`. The name is passed as a plain value and
                    // the new value as a call argument built from V8's result.
                    val response = cdp.request(
                        "Runtime.callFunctionOn",
                        mapOf(
                            "objectId" to slot.objectId,
                            "functionDeclaration" to "function(name, value) { this[name] = value; }",
                            "arguments" to listOf(mapOf("value" to slot.name), RemoteObjectFormatter.toCallArgument(value)),
                            "silent" to true,
                        ),
                    )
                    response.get("exceptionDetails")?.let {
                        return DebugEvaluationResponse(
                            error = it.get("exception")?.get("description")?.asString()
                                ?.lineSequence()?.firstOrNull() ?: "It could not be set.",
                        )
                    }
                    // Only the written object's cached list is dropped, and other cached objects
                    // are left as they are.
                    propertyCache.remove(slot.objectId)
                    DebugEvaluationResponse(
                        result = toVariableResponse(slot.name, value, slot).copy(slot = slotRef),
                    )
                }
            }
        } catch (e: DebuggerException) {
            DebugEvaluationResponse(error = e.message)
        }
    }

    private fun toVariableResponse(
        name: String,
        value: JsonNode?,
        slot: Slot?,
    ): DebugVariableResponse {
        // This is an identity check, so an empty object node coming from V8 is never taken for the
        // marker.
        if (value === unsetNode) {
            return DebugVariableResponse(name = name, type = "", value = "(not set yet)")
        }
        // Only a value that RemoteObjectFormatter reports as having an objectId gets a ref and can
        // be expanded.
        val objectId = if (RemoteObjectFormatter.hasObjectId(value)) {
            storeObjectRef(value!!.get("objectId").asString())
        } else {
            null
        }
        // A slot ref is minted only when a slot is given.
        val slotRef = slot?.let {
            val ref = "$pauseId~s${idCounter.incrementAndGet()}"
            slotsByRef[ref] = it
            ref
        }
        // A null value is a getter-only property and is shown as "(getter)".
        return DebugVariableResponse(
            name = name,
            type = RemoteObjectFormatter.getClassName(value),
            value = if (value == null) "(getter)" else RemoteObjectFormatter.formatValue(value),
            objectId = objectId,
            size = RemoteObjectFormatter.getCollectionSize(value),
            slot = slotRef,
        )
    }

    /**
     * Each call mints a new ref, even for an objectId already stored, so one V8 object can have
     * several refs.
     */
    private fun storeObjectRef(objectId: String): String {
        val ref = "$pauseId~r${idCounter.incrementAndGet()}"
        objectIdsByRef[ref] = objectId
        return ref
    }

    /**
     * unsetNode is shared by every pause, and only its identity is ever compared.
     */
    companion object {
        /** Marks a property that has neither a value nor a getter. */
        private val unsetNode: JsonNode = JsonNodeFactory.instance.objectNode()
    }
}
