package debugger

import com.altatix.client.response.DebugDisassemblyResponse
import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugMemoryResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugTableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.client.response.DebugWatchpointResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction

/**
 * A handle on an open debug session: breakpoints, pauses, variables, stepping and
 * evaluation.
 */
interface DebugSession {
    /** Session ID. */
    val id: String

    /** Messages on breakpoints, by `file:line` key. */
    fun getBreakpointMessages(): Map<String, String>

    /**
     * Runs the session until it ends, suspending the caller. Only this and stepRecording are suspend
     * functions, so every other member can be called without a coroutine.
     */
    suspend fun run()

    /** Set breakpoints in the target. */
    fun setBreakpoints(breakpoints: Collection<Breakpoint>)

    fun setBreakpointsDisabled(disabled: Boolean)

    fun setExceptionBreaks(config: ExceptionBreaks)

    /** The session's current stops. */
    fun getPauses(): List<DebugPauseResponse>

    /** Keys (`file:line`) of the breakpoints the target has taken. */
    fun getVerifiedKeys(): Set<String>

    /**
     * Fetch variables at [frameId] (a frame ID from a DebugPauseResponse).
     */
    fun getVariables(frameId: String): DebugVariablesResponse?

    /**
     * Fetch a slice of variables at [frameId] with pagination.
     */
    fun getVariablePage(frameId: String, start: Int, count: Int): DebugVariablesResponse?

    /**
     * CPU registers at [frameId]; null when the backend doesn't support them.
     */
    fun getRegisters(frameId: String): DebugVariablesResponse? {
        // Default for backends without register access. Null means unsupported, which differs from
        // an empty response.
        return null
    }

    /**
     * Read a table view. Returns null when the backend doesn't support it.
     */
    fun getTable(
        handle: String,
        start: Long,
        rowCount: Int,
        columnStart: Int,
        columnCount: Int,
    ): DebugTableResponse? {
        // Null by default, so callers must treat null as "no table support" rather than an empty
        // table.
        return null
    }

    /** Steps the recording [recordingId] (a walk held at a stop); null when no such recording waits. */
    suspend fun stepRecording(recordingId: String, action: StepAction): DebugRecordingResponse?

    fun step(pauseId: String, action: StepAction): Boolean

    /**
     * Needs a thread plus a file and line target; the Boolean reports whether the request was
     * accepted.
     */
    fun runToLine(pauseId: String, file: String, line: Int): Boolean

    fun resume()

    fun pause()

    /**
     * Evaluate [expression] in the scope of [frameId]. May have side effects.
     */
    fun evaluate(frameId: String, expression: String): DebugEvaluationResponse?

    /**
     * Gives the variable [variableId] the value of [expression].
     */
    fun setValue(variableId: String, expression: String): DebugEvaluationResponse?

    /**
     * Set a watchpoint on [expression].
     *
     * @return null if the session does not support watchpoints
     */
    fun setWatchpoint(
        frameId: String,
        expression: String,
        type: String,
    ): DebugWatchpointResponse? {
        // Null is the unsupported marker, shared with registers, table, disassemble and memory.
        return null
    }

    /**
     * Disassemble [count] instructions at [frameId]; null when unsupported.
     */
    fun disassemble(
        frameId: String,
        count: Int,
    ): DebugDisassemblyResponse? {
        // Null default; backends that can disassemble override it.
        return null
    }

    /**
     * Read memory at [memoryRegionAddress]; null when unsupported.
     */
    fun readMemory(
        frameId: String,
        memoryRegionAddress: String,
        count: Int,
    ): DebugMemoryResponse? {
        // The address is passed as a String, not a Long as in table.
        return null
    }

    /**
     * Close the session and release resources.
     */
    fun close()

    /**
     * This empty companion lets extension functions be declared on DebugSession.Companion.
     */
    companion object
}
