/*
 * Exercises DebugHistoryStore as a per-folder archive of recordings with a size cap. Recordings
 * are saved under two folder keys. The test then checks listing order and the cap, the outcome
 * summary built from the stops, lookups that stay within one folder, and deleting one folder's
 * history without touching the other.
 */
package debugger

import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugStopResponse
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DebugHistoryStoreTest {
    /**
     * Builds a stop with a fixed location and session; only the kind and the optional return value
     * or exception vary.
     */
    private fun stop(kind: String, returnValue: String? = null, exception: String? = null) =
        DebugStopResponse(0, "a.py", 1, "f", depth = 0, kind = kind, returnValue = returnValue, exception = exception,
            sessionName = "s", recordingCapturedAtMs = 0)

    private fun rec(id: String, at: Long, vararg stops: DebugStopResponse) =
        DebugRecordingResponse(id, "run", "a.py", 1, "f", thread = "main", state = "done", stops = stops.toList(), startedAt = at)

    @Test
    fun savesListsPrunesFindsAndDeletesPerFolder(@TempDir dir: Path) {
        // With historyLimit 2, saving a1, a2 and a3 under /a leaves only the two newest, while
        // /b's single entry is counted on its own.
        DebugHistoryStore.open(dir, historyLimit = 2).use { store ->
            val other = rec("b1", 1)
            store.save("/b", other)
            store.save("/a", rec("a1", 1))
            val returned = rec("a2", 2, stop("line"), stop("return", returnValue = "5"))
            store.save("/a", returned)
            store.save("/a", rec("a3", 3, stop("exception", exception = "ValueError")))

            val history = store.listHistory("/a", 10)
            assertEquals(listOf("a3", "a2"), history.map { it.id }) // newest first, a1 pruned
            // a3's exception stop gives "throws ValueError" and threw true; a2's return stop gives
            // "returns 5".
            assertEquals(listOf("throws ValueError", "returns 5"), history.map { it.outcome })
            assertEquals(listOf(true, false), history.map { it.threw })
            // stops is a count: a2 was saved with a line stop and a return stop.
            assertEquals(2, history[1].stops)
            assertEquals(listOf("b1"), store.listHistory("/b", 10).map { it.id })

            assertEquals(returned, store.find("/a", "a2"))
            // Ids are looked up within one folder only, so a2 is not found under /b, and pruned a1
            // is gone.
            assertNull(store.find("/b", "a2"))
            assertNull(store.find("/a", "a1"))

            store.delete("/a")
            assertTrue(store.listHistory("/a", 10).isEmpty())
            assertEquals(other, store.find("/b", "b1"))
        }
    }
}
