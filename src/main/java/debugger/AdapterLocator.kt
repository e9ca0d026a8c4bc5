/*
 * Returns the first lldb-dap executable found under the search roots, via the locator, or at the
 * Homebrew LLVM path, else the locator's lldb-vscode lookup, which may be null.
 */
package debugger

import java.nio.file.Files
import java.nio.file.Path

class AdapterLocator(
    private val locator: ToolLocator = ToolLocator(),
    private val searchDirs: List<Path> = DEFAULT_SEARCH_ROOTS.map { Path.of(it) },
) {
    fun findAdapterBinary(): Path? {
        for (root in searchDirs) {
            val candidate = root.resolve("usr/bin/lldb-dap")
            // The first executable hit wins, so with default roots Xcode's copy beats
            // CommandLineTools.
            if (Files.isExecutable(candidate)) return candidate
        }
        val locatorHit = locator.findExecutable("lldb-dap")
        if (locatorHit != null) return locatorHit
        val homebrew = Path.of("/opt/homebrew/opt/llvm/bin/lldb-dap")
        if (Files.isExecutable(homebrew)) return homebrew
        return locator.findExecutable("lldb-vscode")
    }

    companion object {
        private val DEFAULT_SEARCH_ROOTS = listOf(
            "/Applications/Xcode.app/Contents/Developer",
            "/Library/Developer/CommandLineTools",
        )
    }
}
