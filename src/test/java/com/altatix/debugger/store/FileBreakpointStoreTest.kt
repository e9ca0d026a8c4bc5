/*
 * Checks that breakpoints written through one FileBreakpointStore are read back by a fresh store
 * on the same JSON file, keyed by folder. Two folders are saved and the file is reopened. One
 * folder is then cleared, and later reopens must still return the other folder's list unchanged.
 */
package com.altatix.debugger.store

import com.altatix.debugger.Breakpoint
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileBreakpointStoreTest {
    @Test
    fun breakpointsSurviveAReopenPerFolder(@TempDir dir: Path) {
        val path = dir.resolve("state/breakpoints.json")
        // The second breakpoint sets every optional field, so the round trip has to keep hold,
        // mode, condition and enabled as well as file and line.
        val a = listOf(Breakpoint("src/A.kt", 3), Breakpoint("src/A.kt", 9, hold = true, mode = Breakpoint.WALK, condition = "x > 1", enabled = false))
        val b = listOf(Breakpoint("b.py", 1))
        FileBreakpointStore(path).apply { setBreakpoints("/w/a", a); setBreakpoints("/w/b", b) }

        val reopened = FileBreakpointStore(path)
        assertEquals(a, reopened.getBreakpoints("/w/a"))
        assertEquals(b, reopened.getBreakpoints("/w/b"))
        // Clearing one folder keeps the other.
        reopened.setBreakpoints("/w/a", emptyList())
        // Each assertion opens a new store, so the cleared list is read from disk rather than from
        // memory.
        assertEquals(emptyList<Breakpoint>(), FileBreakpointStore(path).getBreakpoints("/w/a"))
        assertEquals(b, FileBreakpointStore(path).getBreakpoints("/w/b"))
    }
}
