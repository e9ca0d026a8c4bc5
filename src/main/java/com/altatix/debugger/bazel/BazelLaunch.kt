package com.altatix.debugger.bazel

import java.nio.file.Files
import java.nio.file.Path

/**
 * A launch read from a `.launch` sibling file.
 *
 * [cwd] is the working directory of the run. [workspace] is `null` when its field is empty.
 * [program] is the binary to run; [args] are its own arguments, without the program itself.
 */
data class BazelLaunch(
    val cwd: String,
    val workspace: String?,
    val program: String,
    val args: List<String>,
) {
    companion object {
        /**
         * Read the `.launch` sibling of [file]: NUL-terminated fields holding the cwd, the
         * workspace, the program, and then its arguments.
         *
         * Returns `null` when the sibling cannot be read, is not NUL-terminated, has fewer than
         * three fields, or names no program.
         */
        fun readLaunchFile(file: Path): BazelLaunch? {
            // For a file named "app" the sibling is "app.launch" in the same directory.
            val sibling = file.resolveSibling(file.fileName.toString() + ".launch")
            val text = runCatching { Files.readString(sibling) }.getOrNull() ?: return null
            // Consume the sibling now that it has been read.
            Files.deleteIfExists(sibling)
            // The sibling is already deleted at this point, so a malformed file is discarded too
            // and a repeated call returns null.
            if (!text.endsWith(NUL)) return null
            // Only the final NUL is dropped, so empty fields survive: "/w\0\0app\0-v\0" gives
            // ["/w", "", "app", "-v"], and the empty workspace becomes null.
            val fields = text.dropLast(1).split(NUL)
            if (fields.size < 3 || fields[2].isEmpty()) return null
            return BazelLaunch(
                cwd = fields[0],
                workspace = fields[1].ifEmpty { null },
                program = fields[2],
                args = fields.drop(3),
            )
        }

        private const val NUL = "\u0000"
    }
}
