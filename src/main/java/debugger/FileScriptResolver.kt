package debugger

import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

/**
 * Resolves Node's raw `file://` (or absolute-path) script URLs into [ScriptSource] handles: parse
 * the file-system path, classify own-source vs `node_modules`, and set up lazy source map loading.
 */
class FileScriptResolver(
	private val roots: DebugContext,
) : DebugHandleFactory {
	override fun create(scriptId: String, url: String, sourceMapUrl: String): ScriptSource? {
		// Any other URL form yields no ScriptSource.
		val path = when {
			url.startsWith("file://") -> parseFileUri(url)
			url.startsWith("/") -> runCatching { Path.of(url) }.getOrNull()
			else -> null
		} ?: return null
		val relativePath = roots.relativeToRoot(path.toString())
		// Appending a slash also catches a path ending in a node_modules segment, e.g.
		// lib/node_modules.
		val ownSource = relativePath != null &&
			!"$relativePath/".contains("node_modules/") &&
			!relativePath.startsWith("node_modules")
		// Maps are loaded only for own sources with a map URL, and only on first use.
		return ScriptSource(
			scriptId = scriptId,
			url = url,
			path = path,
			relativePath = relativePath,
			roots = roots,
			loadSource = { if (ownSource && sourceMapUrl.isNotEmpty()) loadSourceMap(sourceMapUrl, path) else null },
		)
	}

	/**
	 * Decode a `file://...` script URL back to a filesystem path. Tries `Path.of(URI)` first, then falls
	 * back to URL-decoding the rest of the URL, with `+` escaped first so that `URLDecoder` does not read
	 * it as a space.
	 */
	private fun parseFileUri(uri: String): Path? = runCatching { Path.of(URI(uri)) }.getOrNull()
		?: runCatching { Path.of(URLDecoder.decode(uri.removePrefix("file://").replace("+", "%2B"), Charsets.UTF_8)) }.getOrNull()

	private fun loadSourceMap(sourceMapUrl: String, scriptPath: Path): SourceMap? {
		if (sourceMapUrl.startsWith("data:")) return SourceMap.parse(DataUrlDecoder.decode(sourceMapUrl), scriptPath.parent)
		// Relative map URLs are decoded and resolved beside the script. A malformed URI throws
		// here and becomes null in ScriptSource.
		// A `+` is escaped first so that URLDecoder keeps it instead of reading a space.
		val raw = if (sourceMapUrl.startsWith("file://")) Path.of(URI(sourceMapUrl)) else scriptPath.resolveSibling(URLDecoder.decode(sourceMapUrl.replace("+", "%2B"), Charsets.UTF_8)).normalize()
		// Maps larger than 64 MiB (67,108,864 bytes) or not regular files are skipped.
		return if (Files.isRegularFile(raw) && Files.size(raw) <= 64 * 1024 * 1024) SourceMap.parse(Files.readString(raw), raw.parent) else null
	}
}
