package com.altatix.debugger.store

import com.altatix.client.Json
import com.altatix.debugger.Breakpoint
import debugger.BreakpointStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Breakpoints persisted to one JSON file:
 *
 *   { "folders": { "/abs/path/to/app-module": [ { "file": "...", "line": 42, "hold": false, "mode": "pause", "condition": null, "enabled": true }, ... ] } }
 *
 * Keyed by folder. Writes go to a temp file first, which is then moved over the last one.
 */
class FileBreakpointStore(private val path: Path) : BreakpointStore {

    override fun getBreakpoints(folder: String): List<Breakpoint> =
        loadFolders()[folder].orEmpty().map { Breakpoint(it.file, it.line, it.hold, it.mode, it.condition, it.enabled) }

    override fun setBreakpoints(folder: String, breakpoints: List<Breakpoint>) {
        // Loads every folder and rewrites the whole file, so the breakpoints of other folders are
        // kept.
        val folders = loadFolders().toMutableMap()
        // An empty list drops the folder key, and getBreakpoints then still returns an empty list
        // through orEmpty.
        if (breakpoints.isEmpty()) folders.remove(folder) else {
            folders[folder] = breakpoints.map { bp -> Saved(bp.file, bp.line, bp.hold, bp.mode, bp.condition, bp.enabled) }
        }
        Files.createDirectories(path.parent)
        // The temp file sits beside the target so the move stays on one file system, which
        // ATOMIC_MOVE needs.
        val tmp = path.resolveSibling(path.fileName.toString() + ".tmp")
        Files.write(tmp, Json.mapper.writeValueAsBytes(Saves(folders)))
        // Readers see either the old file or the new one, never a half-written file.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun loadFolders(): Map<String, List<Saved>> {
        if (!Files.exists(path)) return emptyMap()
        return try {
            Json.mapper.readValue(Files.readAllBytes(path), Saves::class.java).folders
        } catch (e: Exception) {
            // An unreadable breakpoints file is logged, then the store starts with none.
            System.err.println("Debugger: could not read the saved breakpoints in $path; starting with none. ${e::class.simpleName}: ${e.message}")
            // It is kept beside, its name ending in `.unreadable`, so the next save does not
            // write over the other folders' breakpoints in it.
            Files.move(path, path.resolveSibling(path.fileName.toString() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING)
            emptyMap()
        }
    }

    private data class Saved(
        val file: String = "",
        val line: Int = 0,
        val hold: Boolean = false,
        val mode: String = "pause",
        val condition: String? = null,
        val enabled: Boolean = true,
    )

    private data class Saves(val folders: Map<String, List<Saved>> = emptyMap())
}
