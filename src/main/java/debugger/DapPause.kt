/*
 * Holds one stopped thread of a debug run and answers inspection requests about it over a DAP
 * connection. The frame list is read once and reused. Frames, variables, tables and expandable
 * values are exposed as string handles built from handlePrefix plus a marker (~f, ~s, ~t or ~r),
 * and these maps resolve them back to DAP references. A frame handle comes only from
 * toPauseResponse's frame ids. Variable, table and expansion handles exist only after loadScopes,
 * pageVariables, evaluate or loadRegisters have built the rows that carry them.
 */
package debugger

import com.altatix.client.response.DebugDisassemblyResponse
import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugInstructionResponse
import com.altatix.client.response.DebugLiveFrameResponse
import com.altatix.client.response.DebugMemoryResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugTableResponse
import com.altatix.client.response.DebugVariableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.client.response.DebugWatchpointResponse
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import tools.jackson.databind.JsonNode

/**
 * All handles minted here start with handlePrefix, so a handle from another pause fails findFrame
 * or misses these maps and gets null.
 */
class DapPause(
    val handlePrefix: String,
    val threadId: Long,
    private val threadName: String,
    private val stopReason: String,
    private val stopDetail: String?,
    private val runId: String,
    private val client: DapConnection,
    private val context: DebugContext,
    private val capabilities: JsonNode,
    private val tablesEnabled: Boolean,
) {
    /**
     * One counter serves the ~s, ~t and ~r handles, so their numbers never collide within a pause:
     * an editable table-typed value with children gets ~s1, then ~t2, then ~r3, in that order.
     */
    private val handleCounter = AtomicInteger()
    /**
     * Maps a ~r handle to the DAP variablesReference it expands and the frame it was read in;
     * pageVariables reads it.
     */
    private val variableRefs = ConcurrentHashMap<String, Pair<Long, Long?>>()
    /**
     * Keyed by DAP variablesReference and holding the raw child nodes; an empty list stored after
     * a failed request is served until the cache is cleared.
     */
    private val childrenCache = ConcurrentHashMap<Long, List<JsonNode>>()

    // Handles of variables whose value can be changed.
    private val variableHandles = ConcurrentHashMap<String, VariableRef>()

    // Table handles carry the DAP expression that names the value plus the
    // frame to evaluate it in.
    private val tableHandles = ConcurrentHashMap<String, Pair<String, Long?>>()

    /**
     * Stays null until the first getFrames; an empty list from a failed read is cached like any
     * other.
     */
    @Volatile
    private var frames: List<StackFrame>? = null

    /**
     * Loads on first use and reuses the result afterwards, so frame indices in handles keep
     * pointing at the same frames.
     */
    fun getFrames(): List<StackFrame> = frames ?: loadFrames().also { frames = it }

    // A best-effort read: a failed request leaves the stop without frames.
    private fun loadFrames(): List<StackFrame> = try {
        // Asks for the top 200 frames starting at the innermost; deeper frames are not listed.
        client.sendRequest("stackTrace", mapOf("threadId" to threadId, "startFrame" to 0, "levels" to 200))
            .get("stackFrames")?.mapElements { it.toFrame() } ?: emptyList()
    } catch (e: DapException) {
        System.err.println("Debugger: could not read the frames of a stop in run $runId: ${e.message}")
        emptyList()
    }

    /**
     * Each frame id is "<prefix>~f<index>", its position in getFrames(); findFrame reverses this.
     */
    fun toPauseResponse() = DebugPauseResponse(
        id = handlePrefix,
        runId = runId,
        instanceName = "",
        threadId = threadId,
        reason = stopReason,
        threadName = threadName,
        message = stopDetail,
        frames = getFrames().mapIndexed { i, f ->
            DebugLiveFrameResponse(
                id = "$handlePrefix~f$i",
                name = f.name,
                path = f.sourcePath,
                line = f.line,
                sourcePath = f.sourceName,
                address = f.instructionPointer,
            )
        },
    )

    /**
     * For prefix "p1" the handle "p1~f3" yields getFrames()[3]; a non-numeric suffix or an index
     * past the end gives null.
     */
    fun findFrame(handle: String): StackFrame? {
        if (!handle.startsWith("$handlePrefix~f")) return null
        return getFrames().getOrNull(handle.substringAfterLast("~f").toIntOrNull() ?: return null)
    }

    /**
     * Null means the frame handle is unknown; a failed scopes request gives an empty list instead.
     */
    fun loadScopes(handle: String): DebugVariablesResponse? {
        val frame = findFrame(handle) ?: return null
        val scopes = try {
            client.sendRequest("scopes", mapOf("frameId" to frame.frameId))
                .get("scopes")?.map { it } ?: emptyList()
        } catch (e: DapException) {
            System.err.println("Debugger: could not read a frame's scopes in run $runId: ${e.message}")
            return DebugVariablesResponse(emptyList(), totalCount = 0) // a dead connection has no variables
        }

        // The first scope that is not expensive flattens into the list; the
        // rest follow as collapsed scope rows.
        val eager = scopes.firstOrNull { it.get("expensive")?.asBoolean() != true }
        // The eager scope's own reference is passed as parent, so its variables can later be
        // changed through setVariable.
        val variables = eager?.let { scope ->
            val ref = scope.get("variablesReference")?.asLong() ?: 0
            loadChildren(ref).map { v -> v.toVariable(ref, frame.frameId) }
        } ?: emptyList()
        // Identity comparison drops only the eager node itself; a scope with reference 0 becomes a
        // row with no objectId and cannot be expanded.
        val extraScopes = scopes.filter { it !== eager }.map { scope ->
            val ref = scope.get("variablesReference")?.asLong() ?: 0
            DebugVariableResponse(
                name = scope.get("name")?.asString() ?: "",
                type = "scope",
                value = "",
                objectId = if (ref > 0) registerVariableRef(ref, frame.frameId) else null,
            )
        }
        val all = variables + extraScopes
        return DebugVariablesResponse(all, totalCount = all.size)
    }

    /**
     * The handle is a ~r handle from registerVariableRef. The whole child list is fetched or taken
     * from the cache and then sliced: start 10, count 5 of 12 children returns children 10 and 11
     * with totalCount 12. start and count must not be negative, since drop and take reject
     * negative sizes.
     */
    fun pageVariables(handle: String, start: Int, count: Int): DebugVariablesResponse? {
        val (ref, frameId) = variableRefs[handle] ?: return null
        val children = loadChildren(ref)
        return DebugVariablesResponse(
            variables = children.drop(start).take(count).map { it.toVariable(ref, frameId) },
            totalCount = children.size,
            start = start,
        )
    }

    /**
     * In DAP a reference of 0 means the value has no children, so no request is sent.
     */
    private fun loadChildren(ref: Long): List<JsonNode> {
        if (ref <= 0) return emptyList()

        childrenCache[ref]?.let { return it }

        val children = try {
            client.sendRequest("variables", mapOf("variablesReference" to ref))
                .get("variables")?.mapElements { it } ?: emptyList()
        } catch (e: DapException) {
            System.err.println("Debugger: could not read a value's contents in run $runId: ${e.message}")
            emptyList()
        }
        // Cached even when empty after an error, so a failed read is not retried until
        // setVariableValue clears the cache.
        childrenCache[ref] = children
        return children
    }

    /**
     * Evaluates in the watch context of the chosen frame; an adapter error comes back in the
     * response's error field, not as an exception.
     */
    fun evaluate(handle: String, expression: String): DebugEvaluationResponse? {
        val frame = findFrame(handle) ?: return null
        return try {
            val response = client.sendRequest(
                "evaluate",
                mapOf("expression" to expression, "frameId" to frame.frameId, "context" to "watch"),
            )
            // ref is null, so the result gets no edit handle, and the expression itself serves as
            // its evaluateName for table detection.
            DebugEvaluationResponse(
                result = response.buildVariable(
                    name = expression,
                    value = response.get("result")?.asString() ?: "",
                    frameId = frame.frameId,
                    ref = null,
                ),
            )
        } catch (e: DapException) {
            DebugEvaluationResponse(error = e.message)
        }
    }

    // Change the value of a variable through DAP: `setVariable` when the
    // adapter supports it, else `setExpression` when the variable has an
    // expression.  A rejected change comes back as an error in the response.
    fun setVariableValue(handle: String, value: String): DebugEvaluationResponse? {
        // Only handles minted by buildVariable for variables with a parent reference are found
        // here; evaluation results have none.
        val ref = variableHandles[handle] ?: return null

        return try {
            // setVariable wins when both capabilities are present; setExpression also needs the
            // variable's evaluateName.
            val result = if (capabilities.get("supportsSetVariable")?.asBoolean() == true) {
                client.sendRequest(
                    "setVariable",
                    mapOf(
                        "variablesReference" to ref.variablesReference,
                        "name" to ref.name,
                        "value" to value,
                    ),
                )
            } else if (capabilities.get("supportsSetExpression")?.asBoolean() == true && ref.evaluateName != null) {
                client.sendRequest(
                    "setExpression",
                    mapOf(
                        "expression" to ref.evaluateName,
                        "value" to value,
                        "frameId" to (ref.frameId ?: getFrames().firstOrNull()?.frameId),
                    ),
                )
            } else {
                // Returning from inside the try skips the cache clearing below, since nothing was
                // changed.
                return DebugEvaluationResponse(error = "This debugger cannot change a variable's value.")
            }

            // Read the contents fresh after the change.
            childrenCache.clear()
            // buildVariable registers a new ~s handle, but the response keeps the caller's
            // original handle so the same slot can be edited again.
            DebugEvaluationResponse(
                result = result.buildVariable(
                    name = ref.name,
                    value = result.get("value")?.asString() ?: "",
                    frameId = ref.frameId,
                    ref = ref,
                ).copy(slot = handle),
            )
        } catch (e: DapException) {
            DebugEvaluationResponse(error = e.message)
        }
    }

    // Page through a value shown as a table by evaluating a paged expression
    // in its frame.  A failed or unreadable evaluation ends in a 422.
    fun readTable(handle: String, start: Long, rowCount: Int, columnStart: Int, columnCount: Int): DebugTableResponse? {
        // Table handles come only from buildVariable; an unknown one gives null.
        val (expr, frameId) = tableHandles[handle] ?: return null
        // The stored expression is combined with the requested row and column window, so each page
        // is a fresh evaluation.
        val paged = PythonTableReader.buildTableExpression(expr, start, rowCount, columnStart, columnCount)
        val result = try {
            // With no stored frame the expression runs in the innermost frame.
            client.sendRequest(
                "evaluate",
                mapOf(
                    "expression" to paged,
                    "frameId" to (frameId ?: getFrames().firstOrNull()?.frameId),
                    "context" to "clipboard",
                ),
            )
        } catch (e: DapException) {
            System.err.println("Debugger: could not read $expr as a table in run $runId: ${e.message}")
            throw LaunchException(
                422,
                "The program could not read $expr as a table.",
            )
        }
        return try {
            // A missing result field is parsed as an empty string, and any parse failure falls
            // into the catch below.
            PythonTableReader.parseTableResponse(result.get("result")?.asString() ?: "")
        } catch (e: Exception) {
            // An unreadable payload is treated like a failed evaluation.
            System.err.println("Debugger: the table of $expr in run $runId was not readable: ${e::class.simpleName}: ${e.message}")
            throw LaunchException(
                422,
                "The program could not read $expr as a table.",
            )
        }
    }

    /**
     * The parent reference and name are kept because DAP setVariable addresses a variable by its
     * container's reference plus its name.
     */
    private fun JsonNode.toVariable(parentRef: Long, frameId: Long?): DebugVariableResponse =
        buildVariable(
            name = get("name")?.asString() ?: "",
            value = get("value")?.asString() ?: "",
            frameId = frameId,
            ref = VariableRef(
                variablesReference = parentRef,
                name = get("name")?.asString() ?: "",
                evaluateName = get("evaluateName")?.asString(),
                frameId = frameId,
            ),
        )

    // `ref` is null for evaluation results: they have no parent reference and
    // cannot be edited, but they still expand when the adapter says they have
    // children.
    private fun JsonNode.buildVariable(
        name: String,
        value: String,
        frameId: Long?,
        ref: VariableRef?,
    ): DebugVariableResponse {
        // A positive reference means the adapter can list children for this value.
        val childRef = get("variablesReference")?.asLong() ?: 0
        // Each call registers a fresh ~s handle, even for a variable already seen, and older
        // handles stay in the map.
        val handle = ref?.let { "$handlePrefix~s${handleCounter.incrementAndGet()}".also { h -> variableHandles[h] = ref } }
        val type = get("type")?.asString() ?: ""
        // For evaluate("df") with no evaluateName in the reply this is "df". A variable whose
        // adapter gives no usable evaluateName gets null and so never gets a table handle.
        val evaluateName = get("evaluateName")?.asString()?.takeIf { it.isNotBlank() } ?: if (ref == null) name else null
        // A table handle needs tables switched on, an expression to re-evaluate and a type the
        // table reader accepts.
        val tableHandle = if (tablesEnabled && evaluateName != null && PythonTableReader.isTableType(type)) {
            "$handlePrefix~t${handleCounter.incrementAndGet()}".also { tableHandles[it] = evaluateName to frameId }
        } else {
            null
        }

        // size is set only for a positive indexedVariables count, so 0 or a missing count both
        // give null.
        return DebugVariableResponse(
            name = name,
            type = type,
            value = value,
            objectId = if (childRef > 0) registerVariableRef(childRef, frameId) else null,
            size = get("indexedVariables")?.asInt()?.takeIf { it > 0 },
            slot = handle,
            tableHandle = tableHandle,
            memoryReference = get("memoryReference")?.asString(),
        )
    }

    // Disassemble around the frame's instruction pointer.  A frame without one
    // yields an empty listing.
    fun disassemble(handle: String, instructionCount: Int): DebugDisassemblyResponse? {
        // Null for an unknown frame handle; a frame without an instruction pointer gets an empty
        // listing with no address.
        val frame = findFrame(handle) ?: return null
        val address = frame.instructionPointer
            ?: return DebugDisassemblyResponse(currentAddress = null, instructions = emptyList())
        // Without adapter support the address is still returned, with no instructions.
        if (capabilities.get("supportsDisassembleRequest")?.asBoolean() != true) {
            return DebugDisassemblyResponse(currentAddress = address, instructions = emptyList())
        }

        val result = try {
            // The offset uses integer division: 40 instructions start 10 before the stop, while 3
            // instructions give offset 0 and start at the stop.
            client.sendRequest(
                "disassemble",
                mapOf(
                    "memoryReference" to address,
                    // A negative offset leads with the instructions before
                    // the stop.
                    "instructionOffset" to -(instructionCount / 4),
                    "instructionCount" to instructionCount,
                    "resolveSymbols" to true,
                ),
            )
        } catch (e: DapException) {
            // Adapter failures surface as 422 errors here, unlike the variable reads above, which
            // log and return empty results.
            throw LaunchException(
                422,
                "Could not disassemble at $address: ${e.message}",
            )
        }

        return DebugDisassemblyResponse(
            currentAddress = address,
            instructions = result.get("instructions")?.mapElements { it.toInstruction() } ?: emptyList(),
        )
    }

    // Read raw bytes at a memory reference.
    fun readMemory(handle: String, memoryReference: String, requested: Int): DebugMemoryResponse? {
        // The frame lookup only confirms the pause handle. The memory reference itself comes from
        // the caller and is read at offset 0.
        findFrame(handle) ?: return null
        if (capabilities.get("supportsReadMemoryRequest")?.asBoolean() != true) {
            throw LaunchException(422, "This debugger adapter does not support reading memory.")
        }
        // Clamp hostile sizes so a bad request cannot demand gigabytes of
        // hex.
        val count = requested.coerceIn(16, 4096)

        val result = try {
            client.sendRequest(
                "readMemory",
                mapOf(
                    "memoryReference" to memoryReference,
                    "offset" to 0,
                    "count" to count,
                ),
            )
        } catch (e: DapException) {
            throw LaunchException(422, "Could not read memory at $memoryReference: ${e.message}")
        }

        // The adapter's reported address is used when present, else the requested reference; a
        // missing data field becomes an empty string.
        return MemoryFormatter.formatMemory(
            address = result.get("address")?.asString() ?: memoryReference,
            data = result.get("data")?.asString() ?: "",
            total = result.get("unreadableBytes")?.asInt() ?: 0,
        )
    }

    // The register scope is the first scope whose name contains "register";
    // its children are read in full.  A failed request has nothing to show.
    fun loadRegisters(handle: String): DebugVariablesResponse? {
        // Each of the failure paths below gives an empty list, never an error.
        val frame = findFrame(handle) ?: return null
        val scopes = try {
            client.sendRequest("scopes", mapOf("frameId" to frame.frameId))
                .get("scopes")?.map { it } ?: emptyList()
        } catch (e: DapException) {
            return DebugVariablesResponse(emptyList(), totalCount = 0)
        }
        // Matching ignores case, so a scope named "Registers" or "CPU register set" is found.
        val registerScope = scopes.firstOrNull { scope ->
            scope.get("name")?.asString()?.contains("register", ignoreCase = true) == true
        } ?: return DebugVariablesResponse(emptyList(), totalCount = 0)
        // A scope without a reference gives an empty list; a reference of 0 gives one through
        // loadChildren.
        val ref = registerScope.get("variablesReference")?.asLong()
            ?: return DebugVariablesResponse(emptyList(), totalCount = 0)
        // The register scope's reference is the parent, so registers get edit handles like other
        // variables.
        val children = loadChildren(ref).map { it.toVariable(ref, frame.frameId) }
        return DebugVariablesResponse(variables = children, totalCount = children.size)
    }

    // Installing a watchpoint goes through DAP's two-step protocol: ask the
    // adapter whether the expression names memory it can watch, and only
    // then install the opaque data id it hands back.
    fun setWatchpoint(handle: String, name: String, accessType: String): DebugWatchpointResponse? {
        val frame = findFrame(handle) ?: return null
        // Unlike the frame lookup above, missing adapter support is an error, not an empty result.
        if (capabilities.get("supportsDataBreakpoints")?.asBoolean() != true) {
            throw LaunchException(422, "This debugger adapter does not support hardware data watchpoints.")
        }

        val info = try {
            client.sendRequest("dataBreakpointInfo", mapOf("name" to name, "frameId" to frame.frameId))
        } catch (e: DapException) {
            throw LaunchException(422, "Could not inspect watchpoint target $name: ${e.message}")
        }

        // A blank data id counts as none, meaning the adapter cannot watch this expression.
        val dataId = info.get("dataId")?.asString()?.takeIf { it.isNotBlank() }
        if (dataId == null) {
            // The adapter's description, when given, becomes the error text shown to the caller.
            val reason = info.get("description")?.asString() ?: "Cannot set a data watchpoint on $name."
            throw LaunchException(422, reason)
        }

        val result = try {
            // Under DAP, setDataBreakpoints replaces the adapter's whole set of data breakpoints,
            // so after this call only this one is installed.
            client.sendRequest(
                "setDataBreakpoints",
                mapOf("breakpoints" to listOf(mapOf("dataId" to dataId, "accessType" to accessType))),
            )
        } catch (e: DapException) {
            throw LaunchException(422, "Could not install watchpoint on $name: ${e.message}")
        }

        // Only the first echoed entry is read; when none comes back the watchpoint is reported as
        // not verified.
        val echoed = result.get("breakpoints")?.map { it }?.firstOrNull()
        return DebugWatchpointResponse(
            dataId = dataId,
            expression = name,
            accessType = accessType,
            verified = echoed?.get("verified")?.asBoolean() ?: false,
            message = echoed?.get("message")?.asString(),
        )
    }

    /**
     * sourcePath is root-relative when mapping succeeded; sourceName is filled only when
     * sourcePath is null.
     */
    class StackFrame(
        val frameId: Long,
        val name: String,
        val sourcePath: String?,
        val line: Int,
        val sourceName: String?,
        val instructionPointer: String?,
    )

    /**
     * Everything setVariableValue needs to address a variable later: parent reference and name for
     * setVariable, evaluateName and frame for setExpression.
     */
    private class VariableRef(
        val variablesReference: Long,
        val name: String,
        val evaluateName: String?,
        val frameId: Long?,
    )

    /**
     * A new handle is made on every call, so one reference read twice gets two handles that both
     * resolve to it.
     */
    private fun registerVariableRef(variablesReference: Long, frameId: Long?): String {
        val handle = "$handlePrefix~r${handleCounter.incrementAndGet()}"
        variableRefs[handle] = variablesReference to frameId
        return handle
    }

    // Maps a DAP stack frame, with its source path made relative to the root.
    private fun JsonNode.toFrame(): StackFrame {
        val path = get("source")?.get("path")?.asString()
        val sourcePath = path?.let { context.relativeToRoot(it) }

        // A frame missing its id or line gets 0 for it, so frame 0 can stand for an unreadable id.
        return StackFrame(
            frameId = get("id")?.asLong() ?: 0,
            name = get("name")?.asString() ?: "",
            sourcePath = sourcePath,
            line = get("line")?.asInt() ?: 0,
            // Frames whose path could not be mapped carry the raw path or
            // the source's name instead.
            sourceName = if (sourcePath == null) {
                // This applies when relativeToRoot returned null for a path, or when the source
                // had no path at all.
                path ?: get("source")?.get("name")?.asString()
            } else {
                null
            },
            instructionPointer = get("instructionPointerReference")?.asString(),
        )
    }

    // One decoded instruction; a missing address or instruction text becomes
    // an empty string.
    private fun JsonNode.toInstruction(): DebugInstructionResponse {
        // The instruction's source path is made root-relative the same way as a frame's; an
        // unmappable one becomes null.
        val path = get("location")?.get("path")?.asString()
        val sourcePath = path?.let { context.relativeToRoot(it) }

        return DebugInstructionResponse(
            address = get("address")?.asString() ?: "",
            instruction = get("instruction")?.asString() ?: "",
            instructionBytes = get("instructionBytes")?.asString(),
            symbol = get("symbol")?.asString(),
            sourcePath = sourcePath,
            sourceLine = get("line")?.asInt(),
        )
    }

    companion object
}
