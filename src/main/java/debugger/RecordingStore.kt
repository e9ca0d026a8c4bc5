package debugger

import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugRecordingResponse

/**
 * Stores debug recordings by project folder.
 */
interface RecordingStore {
    /** Stores [response] under [root]. */
    fun save(root: String, response: DebugRecordingResponse)

    /** The history entries stored under [root], at most [limit]. */
    fun listHistory(root: String, limit: Int): List<DebugHistoryEntryResponse>

    /** The recording stored under [root] with [id], or null if there is none. */
    fun find(root: String, id: String): DebugRecordingResponse?

    /** Deletes every recording stored under [root]. */
    fun delete(root: String)

    companion object {
        /** A store that keeps nothing. */
        val EMPTY: RecordingStore = object : RecordingStore {
            // Saved recordings are discarded, so neither listHistory nor find ever returns them.
            override fun save(root: String, response: DebugRecordingResponse) {
                // no-op
            }

            // limit is ignored here.
            override fun listHistory(root: String, limit: Int) = emptyList<DebugHistoryEntryResponse>()

            // Callers must handle a missing recording, since this always returns null.
            override fun find(root: String, id: String): DebugRecordingResponse? = null

            override fun delete(root: String) {
                // no-op
            }
        }
    }
}
