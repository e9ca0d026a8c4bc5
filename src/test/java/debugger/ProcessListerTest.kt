/*
 * Starts `tail -f` on a file inside a temporary folder, then expects listProcesses for that folder
 * to put the tail first with its pid and name, to flag only that row as the folder's, and to leave
 * out the test's own process.
 */
package debugger

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProcessListerTest {
    @Test
    fun listsTheFoldersProcessFirstAndNotItself(@TempDir dir: Path) {
        val log = Files.createFile(dir.resolve("out.log"))
        val tail = ProcessBuilder("tail", "-f", log.toString()).start()
        try {
            val rows = ProcessLister.listProcesses(dir)
            assertEquals(tail.pid(), rows.first().pid)
            assertEquals("tail", rows.first().name)
            assertTrue(rows.first().workspace)
            assertTrue(rows.drop(1).none { it.workspace })
            assertFalse(rows.any { it.pid == ProcessHandle.current().pid() })
        } finally {
            // Kills tail and waits for it even when an assertion fails, so no follower outlives
            // the test.
            tail.destroyForcibly().waitFor()
        }
    }
}
