/*
 * Attaches each launch of a run to a debug session through the manager, then tears those sessions
 * down. `runSuspend` walks the attachment's launch pairs, builds one `DebugContext` on the first
 * launch it does not skip, and keeps the sessions that `attachLauncher` returns. Afterwards it
 * removes and closes those sessions and detaches when `onStop` is set. It then clears the run's
 * stopping mark and marks the run's sessions ended, rethrowing any caught failure last.
 */
package debugger

import com.altatix.client.response.DebugSessionResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Attaches each launch received for the run to a debug session. Once the launches stop coming,
 * closes the opened sessions and marks the run's debug sessions ended.
 */
internal class RunAttachmentJob(
    private val session: DebugSessionManager,
    private val attachment: DebugSessionManager.RunAttachment,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val id = attachment.run.id
        val notes = attachment.path.toString()
        var failure: Throwable? = null
        session.sessionNotes[id] = notes
        val opened = mutableListOf<DebugSession>()
        var context: DebugContext? = null
        try {
            for ((launchId, generation) in attachment.pairs) {
                // Once the run is marked stopping, each remaining launch is skipped; the loop
                // keeps going instead of breaking out.
                if (id in session.stoppingRuns) continue
                // The context is created once and reused, so every launch of the run shares one
                // source index and one set of callbacks.
                val ctx = context ?: DebugContext(
                    runId = id,
                    index = SourceFileIndex(attachment.path, session.launcher()),
                    symbol = session.symbolResolver,
                    listener = session.recordingListener,
                    limits = session.limits,
                    sourceIndexRefresh = session.sourceIndexFactory,
                    logPath = attachment.path,
                    root = attachment.root,
                    request = attachment.request,
                    detach = { program, reason -> runDetachBlocking(program, reason) },
                    cleanup = cleanupHandler(session, attachment),
                ).also { context = it }
                session.attachLauncher(
                    attachment.run, launchId, generation, ctx, notes, attachment.launchPaths,
                )?.let(opened::add)
            }
        } catch (caught: Throwable) {
            // Teardown and state updates still run, then the caught failure is rethrown.
            failure = caught
        }
        for (attached in opened) {
            session.sessions.remove(attached)
            session.activeSessions.remove(attached)
            attached.close()
        }
        // NonCancellable lets the detach finish even when the calling coroutine has been
        // cancelled.
        attachment.onStop?.let { detach ->
            withContext(NonCancellable + Dispatchers.IO) { detachAll(attachment) }
        }
        session.stoppingRuns.remove(id)
        session.recordingListener.onRecordingClosed()
        session.updateSessions(id) { debugSession -> endedResponse(attachment, debugSession) }
        failure?.let { throw it }
    }

    /** Runs the detach on the calling thread and waits for it to finish. */
    private fun runDetachBlocking(program: String, reason: String) {
        // runBlocking holds the thread that called the detach callback until `detachRun` returns.
        runBlocking { detachRun(session, attachment, program, reason) }
    }

    companion object {
        /**
         * Keeps a detached session's note, then any existing note. With nothing attached, it uses
         * the first launch path, e.g. "a" for paths ["a"], or the help text when there are none.
         * Otherwise the note is cleared.
         */
        private fun endedResponse(
            attachment: DebugSessionManager.RunAttachment,
            response: DebugSessionResponse,
        ) = response.copy(
            state = "ended",
            note = when {
                response.state == "detached" -> response.note
                response.note != null -> response.note
                response.attached == 0 -> attachment.launchPaths.firstOrNull()
                    ?: "The program never said where to attach. Debug works for programs on the JVM (keeping JAVA_TOOL_OPTIONS), Node (keeping NODE_OPTIONS), Python (keeping PYTHONPATH), Go through `go run`, Rust through `cargo run`, native executables started directly from this workspace, and C and C++ through `bazel run`."
                else -> null
            },
        )
    }
}
