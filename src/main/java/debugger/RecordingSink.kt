package debugger

import com.altatix.client.response.DebugRecordingResponse
import kotlinx.coroutines.flow.update

/**
 * The manager's listener: refreshes the pauses, recomputes the breakpoints, keeps the list of
 * recent recordings, emits each updated recording, and queues it for the store when the folder
 * of its run is known.
 */
internal class RecordingSink(private val manager: DebugSessionManager) : RecordingListener {
    override fun notifyPausesChanged() {
        manager.requestRefresh()
    }

    override fun onRecordingUpdate(recording: DebugRecordingResponse) {
        // The newest recording goes first and replaces an entry with the same id. The list is
        // capped at limits.recordings.
        manager.recordingList.update { current ->
            (listOf(recording) + current.filterNot { it.id == recording.id })
                .take(manager.limits.recordings)
        }
        // tryEmit never suspends, so a full buffer cannot block the listener.
        manager.recordingEvents.tryEmit(recording)
        // Only runs with a registered folder are queued for the store.
        manager.runProjects[recording.runId]?.let { project ->
            manager.recordingQueue.trySend(project to recording)
        }
    }

    override fun notifyBreakpointsChanged() = manager.breakpointChanges.update { it + 1 }
}
