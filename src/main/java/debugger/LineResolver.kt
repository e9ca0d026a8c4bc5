package debugger

import com.altatix.debugger.source.LineDescription
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Describes a source line: its trimmed text, read from the file under [rootProvider]'s root, and the
 * name [symbolResolver] gives it. Either part is null when it can't be determined.
 *
 * Results are cached per file and line and reused while the file's last-modified time is unchanged.
 */
class LineResolver(
    private val rootProvider: () -> Path?,
    private val symbolResolver: SymbolResolver,
) {
    private class CacheEntry(val timestamp: FileTime, val description: LineDescription)

    private val cache = ConcurrentHashMap<String, CacheEntry>()

    fun resolve(file: String, line: Int): LineDescription {
        if (line < 1) return EMPTY
        val root = rootProvider()?.normalize() ?: return EMPTY
        // Reject any path that resolves outside the root.
        val target =
            try {
                root.resolve(file).normalize()
            } catch (_: Throwable) {
                return EMPTY
            }
        /**
         * Path.startsWith compares whole name elements, so a normalized "../x" or an absolute path
         * outside the root is rejected.
         */
        if (!target.startsWith(root)) return EMPTY
        val stamp = try {
            Files.getLastModifiedTime(target)
        } catch (_: Exception) {
            return EMPTY // missing or unreadable file
        }
        /**
         * Built from the normalized target, so different spellings of the same file share one
         * cache entry.
         */
        val key = "$target:$line"
        /**
         * A changed timestamp falls through and the entry is overwritten below.
         */
        cache[key]?.let { if (it.timestamp == stamp) return it.description }
        val source =
            try {
                Files.lines(target).use { it.skip((line - 1).toLong()).findFirst().orElse(null) }
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            } catch (_: Exception) {
                null
            }
        val name =
            try {
                symbolResolver.nameAt(file, line)
            } catch (_: Exception) {
                null
            }
        /**
         * Null parts are cached too and reused until the file's timestamp changes.
         */
        return LineDescription(source, name).also { cache[key] = CacheEntry(stamp, it) }
    }

    private companion object {
        val EMPTY = LineDescription(null, null)
    }
}
