package debugger

import java.nio.file.Path

/**
 * One Node script as reported by `scriptParsed`, plus its source map, loaded lazily through
 * [loadSource]. A failed load is cached as `null`.
 */
class ScriptSource(
	val scriptId: String,
	private val url: String,
	private val path: Path?,
	private val relativePath: String?,
	private val loadSource: () -> SourceMap?,
	private val roots: DebugContext,
) {
	/**
	 * Lazy caches the result, so loadSource runs at most once and an exception from it becomes
	 * null.
	 */
	private val lazySource: Lazy<SourceMap?> = lazy { runCatching(loadSource).getOrNull() }

	val sourceMap: SourceMap? by lazySource

	fun matches(candidate: String): Boolean =
		findPath(candidate) != null || relativePath == candidate

	private fun findPath(candidate: String): Path? {
		// Reading sourceMap triggers its load; null entries are skipped.
		val sources = sourceMap?.sources ?: return null
		return sources.firstOrNull { sourcePath -> sourcePath != null && roots.relativeToRoot(sourcePath.toString()) == candidate }
	}

	/**
	 * Translate a requested `(source, line)` to a generated position in this script, when this script
	 * covers that source at all:
	 *
	 * 1. The source map's sources contain [source]: its generated position is returned.
	 * 2. [source] is this script's own relative path: the line is taken over as is, 0-based, at column 0.
	 *
	 * Returns null when neither matches.
	 */
	@Suppress("ReturnCount")
	fun resolveLocation(source: String, line: Int): Pair<Int, Int>? {
		// When the map lists the source, its answer stands even if null, and the relative-path
		// fallback is not tried.
		findPath(source)?.let { return sourceMap?.generatedPosition(it, line) }
		// The script's own file: lines map one to one.
		return if (relativePath == source) line - 1 to 0 else null
	}

	/**
	 * Map a runtime frame position back to its original source. Returns `(sourcePath, line, absolutePath)`:
	 * prefer the source map's original position; otherwise fall back to the script's own file (relative when
	 * it's under a root, else the absolute path, else the script's non-empty url) with the 1-based line.
	 */
	@Suppress("ReturnCount")
	fun mapPosition(line: Int, column: Int): Triple<String?, Int, String?> {
		sourceMap?.originalPosition(line, column)?.let { (sourcePath, originalLine) ->
			val relative = roots.relativeToRoot(sourcePath.toString())
			return Triple(relative, originalLine, if (relative == null) sourcePath.toString() else null)
		}
		val fallbackPath = path?.toString() ?: url.takeIf(String::isNotEmpty)
		return Triple(relativePath, line + 1, if (relativePath == null) fallbackPath else null)
	}
}
