package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A run configuration the host keeps: its id, the folder it belongs to, and its definition. */
data class RunConfigurationResponse(
    val id: String,
    val root: String,
    val definition: RunConfigurationRequest,
)

/** One run of a configuration. */
data class RunResponse(
    val id: String,
    val configurationId: String,
    val name: String,
    val state: String,
)

/** A debug session of a run, as the host lists it; [attached] counts the debuggers attached. */
data class DebugSessionResponse(
    val runId: String,
    val configurationId: String,
    val name: String,
    val runtime: String,
    val state: String,
    val attached: Int = 0,
    val message: String? = null,
)

/** A line breakpoint of the open folder, with what the debuggers and the recordings tell of it. */
data class BreakpointResponse(
    val file: String,
    val line: Int,
    val hold: Boolean,
    val verified: Boolean,
    val code: String?,
    val function: String?,
    val hits: Int,
    val lastHitAt: Long?,
    val mode: String,
    val condition: String?,
    val enabled: Boolean,
    val message: String?,
)

/** A stopped thread: [id] prefixes the ids of its frames and variables. */
data class DebugPauseResponse(
    val id: String,
    val runId: String,
    val instanceName: String = "",
    val threadId: Long,
    val threadName: String = "",
    val reason: String,
    val message: String? = null,
    val frames: List<DebugLiveFrameResponse> = emptyList(),
)

/** A frame of a stopped thread: [path] is relative to the folder, [sourcePath] the runtime's own. */
data class DebugLiveFrameResponse(
    val id: String,
    val name: String,
    val path: String?,
    val line: Int,
    val sourcePath: String? = null,
    val address: String? = null,
)

/**
 * A variable: [objectId] expands it, [size] is the element count of an array, [slot] lets it be
 * written, [tableHandle] reads it as a table, [memoryReference] reads its memory.
 */
data class DebugVariableResponse(
    val name: String,
    val type: String,
    val value: String,
    val objectId: String? = null,
    val size: Int? = null,
    val slot: String? = null,
    val tableHandle: String? = null,
    val memoryReference: String? = null,
)

/** A page of variables: [start] is the index of the first of [totalCount]. */
data class DebugVariablesResponse(
    val variables: List<DebugVariableResponse>,
    val totalCount: Int,
    val start: Int = 0,
)

/** The outcome of an evaluation or a write: the value, or the error. */
data class DebugEvaluationResponse(
    val result: DebugVariableResponse? = null,
    val error: String? = null,
)

/** A recording of one call, made by a breakpoint in mode `walk`. */
data class DebugRecordingResponse(
    val id: String,
    val runId: String,
    val file: String,
    val line: Int,
    val function: String,
    val symbolId: String? = null,
    val thread: String,
    val state: String,
    val stops: List<DebugStopResponse> = emptyList(),
    val note: String? = null,
    val startedAt: Long,
)

/**
 * One stop of a recording: [kind] is e.g. "line", "return" or "exception"; [returnValue] and
 * [exception] tell how a call ended; [recordingCapturedAtMs] is the time since the recording started.
 */
data class DebugStopResponse(
    val index: Int,
    val file: String?,
    val line: Int,
    val function: String,
    val symbolId: String? = null,
    val depth: Int,
    val kind: String,
    val valueChanges: List<DebugValueResponse> = emptyList(),
    val returnValue: String? = null,
    val exception: String? = null,
    val stack: List<DebugFrameResponse> = emptyList(),
    val sessionName: String,
    val recordingCapturedAtMs: Long,
)

/** A variable at a stop; [changed] when it differs from the stop before. */
data class DebugValueResponse(
    val name: String,
    val type: String,
    val value: String,
    val changed: Boolean = false,
)

/** A frame of a recorded stop's stack. */
data class DebugFrameResponse(
    val function: String,
    val sourceFile: String?,
    val line: Int,
)

/** The summary of a kept recording. */
data class DebugHistoryEntryResponse(
    val id: String,
    val runId: String,
    val file: String,
    val line: Int,
    val function: String,
    val thread: String,
    val state: String,
    val stops: Int,
    val outcome: String?,
    val threw: Boolean,
    val `when`: Long,
)

/** A window of a table-like value (a DataFrame, Series or array). */
data class DebugTableResponse(
    val kind: String,
    val type: String,
    val shape: List<Long>,
    val columns: List<String>,
    val dtypes: List<String>,
    val index: List<String>,
    val rows: List<List<String?>>,
    val start: Long,
    val total: Long,
    val columnStart: Int,
    val columnTotal: Int,
    val note: String?,
)

/** Disassembled instructions around [currentAddress]. */
data class DebugDisassemblyResponse(
    val currentAddress: String?,
    val instructions: List<DebugInstructionResponse>,
)

data class DebugInstructionResponse(
    val address: String,
    val instruction: String,
    val instructionBytes: String?,
    val symbol: String?,
    val sourcePath: String?,
    val sourceLine: Int?,
)

/** Memory read at [address], in rows of 16 bytes. */
data class DebugMemoryResponse(
    val address: String,
    val rows: List<DebugMemoryRowResponse>,
    val total: Int,
)

data class DebugMemoryRowResponse(
    val address: String,
    val hex: String,
    val text: String,
    val bytes: List<Int>,
)

/** A data breakpoint set on a variable. */
data class DebugWatchpointResponse(
    val dataId: String,
    val expression: String,
    val accessType: String,
    val verified: Boolean,
    val message: String?,
)

/** A running process one can attach to; [workspace] when it belongs to the open folder. */
data class DebugProcessEntryResponse(
    val pid: Long,
    val name: String,
    val args: String,
    val workspace: Boolean,
)
