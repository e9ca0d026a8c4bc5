package debugger

import com.altatix.client.response.DebugRecordingResponse
import kotlinx.coroutines.flow.update

/**
 * The manager's listener: refreshes the pauses, recomputes the breakpoints, keeps the list of
 * recent recordings, emits each updated recording, and queues it for the store when the folder
 * of its run is known.
 */
internal class RecordingSink(private val session: DebugSessionManager) : RecordingListener {
    override fun notifyPausesChanged() {
        session.requestRefresh()
    }

    override fun onRecordingUpdate(recording: DebugRecordingResponse) {
        // The newest recording goes first and replaces an entry with the same id. The list is
        // capped at limits.recordings.
        session.recordingList.update { current ->
            (listOf(recording) + current.filterNot { it.id == recording.id })
                .take(session.limits.recordings)
        }
        // tryEmit never suspends, so a full buffer cannot block the listener.
        session.recordingEvents.tryEmit(recording)
        // Only runs with a registered folder are queued for the store.
        session.runProjects[recording.runId]?.let { project ->
            session.recordingQueue.trySend(project to recording)
        }
    }

    override fun notifyBreakpointsChanged() = session.recordingCounter.update { it + 1 }
}
