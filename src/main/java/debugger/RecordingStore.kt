package debugger

import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugRecordingResponse

/**
 * Stores debug recordings by id.
 */
interface RecordingStore {
    /** Stores [response] under [id]. */
    fun save(id: String, response: DebugRecordingResponse)

    /** The history entries stored under [id]. */
    fun listHistory(id: String, estimatorCeiling: Int): List<DebugHistoryEntryResponse>

    /** The recording stored under [id] with [runId], or null if there is none. */
    fun find(id: String, runId: String): DebugRecordingResponse?

    /** Deletes every recording stored under [id]. */
    fun delete(id: String)

    companion object {
        /** A store that keeps nothing. */
        val EMPTY: RecordingStore = object : RecordingStore {
            // Saved recordings are discarded, so neither listHistory nor find ever returns them.
            override fun save(id: String, response: DebugRecordingResponse) {
                // no-op
            }

            // estimatorCeiling is ignored here.
            override fun listHistory(id: String, estimatorCeiling: Int) = emptyList<DebugHistoryEntryResponse>()

            // Callers must handle a missing recording, since this always returns null.
            override fun find(id: String, runId: String): DebugRecordingResponse? = null

            override fun delete(id: String) {
                // no-op
            }
        }
    }
}
