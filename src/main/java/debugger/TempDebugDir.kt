package debugger

import java.nio.file.Files
import java.nio.file.Path

/**
 * Temporary debug directory under `/tmp`. [baseDir] points at a `debug` entry inside a
 * freshly created `wtfc-dap-` directory; [close] deletes everything inside that directory
 * and then the directory itself.
 */
class TempDebugDir private constructor(
    val path: Path,
) : AutoCloseable {

    /**
     * This is the `debug` path inside the temp directory; create never makes it, so callers must
     * create it before writing into it.
     */
    val baseDir: Path get() = path

    fun path(): Path = path

    override fun close() {
        with(path.parent) {
            // Remove any leftover files in the temp directory.
            if (Files.isDirectory(this)) {
                // Files.walk holds open directory streams, so `use` closes them before the
                // directory itself is deleted. Deepest first, so a folder is empty when deleted.
                Files.walk(this).use { it.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
            }
            // Remove the temp directory itself.
            Files.deleteIfExists(this)
        }
    }

    companion object Factory {
        /** Creates a fresh temp directory — with auto-cleanup on close. */
        fun create(): TempDebugDir {
            // Every call makes a uniquely named directory under /tmp, so concurrent sessions never
            // share a directory.
            val tmpRoot = java.nio.file.Files.createTempDirectory(Path.of("/tmp"), "wtfc-dap-")
            return TempDebugDir(tmpRoot.resolve("debug"))
        }
    }
}
