package debugger

import java.io.File
import java.nio.file.Path

/** The folders toolchains usually install their tools in, searched after PATH. */
internal object ToolchainDirs {
    fun collect(homeDir: Path, environment: Map<String, String>): List<Path> {
        val dirs = mutableListOf<Path>()
        // Go: GOBIN, then each GOPATH entry's bin, then the default GOPATH.
        environment["GOBIN"]?.takeIf { it.isNotBlank() }?.let { dirs.add(Path.of(it)) }
        environment["GOPATH"]?.split(File.pathSeparator)?.filter { it.isNotBlank() }
            ?.forEach { dirs.add(Path.of(it).resolve("bin")) }
        dirs.add(homeDir.resolve("go/bin"))
        // Rust: CARGO_HOME, then the default cargo home.
        environment["CARGO_HOME"]?.takeIf { it.isNotBlank() }?.let { dirs.add(Path.of(it).resolve("bin")) }
        dirs.add(homeDir.resolve(".cargo/bin"))
        dirs.addAll(listOf(
            "/usr/local/go/bin",
            "/usr/local/bin",
            "/opt/homebrew/bin",
            "/usr/bin",
            "/bin",
        ).map { Path.of(it) })
        return dirs.distinct()
    }
}
