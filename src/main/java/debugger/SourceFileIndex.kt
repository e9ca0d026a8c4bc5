package debugger

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Index of project source files (paths relative to [root]) by file name, used to resolve a file
 * reference to one of the indexed paths.
 */
class SourceFileIndex(private val root: Path, files: Collection<String>) {
    /**
     * Grouped by the segment after the last '/', so indexed paths must use '/' separators.
     */
    private val filesByName: Map<String, List<String>> = files.groupBy { it.substringAfterLast('/') }

    /** Wraps a lookup result so that misses are cached too (the map holds no null values). */
    private class Resolution(val path: String?)

    /**
     * Never invalidated: a result, including a miss, holds for this index's lifetime.
     */
    private val cache = ConcurrentHashMap<String, Resolution>()

    /**
     * Resolve [file] to an indexed path that equals it or ends with it. Among several matches, the
     * shortest path (then the lexicographically first) wins.
     */
    fun resolve(file: String): String? = cache.computeIfAbsent(file) { Resolution(findFile(it)) }.path

    private fun findFile(file: String): String? {
        // Backslashes become '/', so "com\\x\\Foo.kt" matches like "com/x/Foo.kt".
        val path = file.replace('\\', '/')
        val candidates = filesByName[path.substringAfterLast('/')].orEmpty()
        // The "/" prefix keeps "a/Foo.kt" from matching "ba/Foo.kt".
        candidates
            .filter { it == path || it.endsWith("/$path") }
            .minWithOrNull(compareBy({ it.length }, { it }))
            ?.let { return it }
        // A sole candidate that fails the suffix match is accepted only when its declared `package`
        // matches the directory part of the reference.
        val single = candidates.singleOrNull() ?: return null
        // "com/x/Foo.kt" expects "com.x". A bare "Foo.kt" expects "", matching only a file with no
        // package line.
        val expectedPackage = path.substringBeforeLast('/', missingDelimiterValue = "").replace('/', '.')
        return single.takeIf { packageMatches(it, expectedPackage) }
    }

    /** True when [file]'s declared `package` is exactly [expected] (a blank [expected] matches a file
     *  with no `package` declaration at all). */
    private fun packageMatches(file: String, expected: String): Boolean {
        val declared =
            try {
                Files.newBufferedReader(root.resolve(file)).use { reader ->
                    reader
                        .lineSequence()
                        .map(String::trim)
                        .firstOrNull { it.startsWith("package ") }
                        ?.removePrefix("package ")
                        ?.trim()
                        ?.removeSuffix(";")
                        ?.trim()
                        .orEmpty()
                }
            } catch (_: Exception) {
                return false // unreadable file: no match
            }
        return declared == expected
    }
}
