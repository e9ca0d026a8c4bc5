package debugger

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.Arrays
import java.util.HexFormat

/**
 * Writes [bytes] as [name] in a folder of [parent] named by [prefix] and a hash of the bytes,
 * unless it is there already, and returns the file. The folder is owner-only where the file
 * system allows it, since what it holds goes into the debugged program.
 */
internal fun writeHashedScript(parent: Path, prefix: String, name: String, bytes: ByteArray, executable: Boolean = false): Path {
    val key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
    // The first 12 hex characters are the first 6 bytes of the hash, so a changed script
    // gets a new folder.
    val dir = parent.resolve("$prefix-${key.take(12)}")
    val script = dir.resolve(name)
    if (!Files.isRegularFile(script) || (executable && !Files.isExecutable(script)) ||
        !Arrays.equals(Files.readAllBytes(script), bytes)
    ) {
        Files.createDirectories(dir)
        // File systems without POSIX permissions throw here, and that failure is ignored.
        runCatching { Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------")) }
        // Through a temp file, so another process writing the same script
        // can never hand out a half-written one.
        val temp = Files.createTempFile(dir, name, ".tmp")
        Files.write(temp, bytes)
        if (executable) temp.toFile().setExecutable(true, true)
        Files.move(temp, script, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
    return script
}
