package debugger

import com.altatix.client.response.DebugRecordingResponse
import kotlinx.coroutines.flow.update

/**
 * Keeps the list of recent recordings, emits each updated recording, and forwards it to the
 * session channel when notes are known for its run.
 */
internal class RecordingSink(private val session: DebugSessionManager) : RecordingListener {
    override fun onRecordingOpened() {
        session.refreshRecordings()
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
        // Only runs with registered notes forward to the session channel.
        session.sessionNotes[recording.runId]?.let { notes ->
            session.sessionEvents.trySend(notes to recording)
        }
    }

    override fun onRecordingClosed() = session.recordingSeq.update { it + 1 }
}
