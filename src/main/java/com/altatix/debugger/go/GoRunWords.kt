package com.altatix.debugger.go

data class GoRunWords(
    /** Go build flags, kept as given, together with the values they consume. */
    val buildFlags: List<String>,
    /** Package/file target (`.` when nothing resolved). */
    val target: String,
    /** Arguments for the program (go run) or `-test.`-prefixed test arguments (go test). */
    val programArgs: List<String>,
) {

    companion object {
        // go build/run flags that take a value ("-f value" or "-f=value").
        private val VALUED = setOf(
            "-C", "-p", "-asmflags", "-buildmode", "-buildvcs", "-compiler",
            "-gccgoflags", "-gcflags", "-installsuffix", "-ldflags", "-mod",
            "-modfile", "-overlay", "-pgo", "-pkgdir", "-tags", "-toolexec",
            // Test-build flags that also take a value.
            "-covermode", "-coverpkg", "-exec",
        )

        // `go test` boolean flags, forwarded to the test binary with a `-test.` prefix.
        private val TEST_BOOL = setOf("-v", "-short", "-failfast", "-benchmem", "-fullpath", "-paniconexit0")

        // `go test` flags that take a value, forwarded with a `-test.` prefix.
        private val TEST_VALUED = setOf(
            "-run", "-bench", "-benchtime", "-count", "-timeout", "-parallel",
            "-skip", "-shuffle", "-fuzz", "-fuzztime", "-cpu",
            "-list",
        )

        // `go test` boolean flags that are dropped entirely.
        private val TEST_STRIP_BOOL = setOf("-json")

        /**
         * Splits `go run` arguments into build flags, target and program arguments.
         * Returns null when spread `.go` files come from more than one directory.
         */
        fun parseRunArgs(args: List<String>): GoRunWords? {
            val build = mutableListOf<String>()
            var i = 0

            // Scan leading flags up to the first non-flag argument or `--`.
            // Valued flags given without '=' take the next argument as their value.
            while (i < args.size) {
                val a = args[i]
                if (!a.startsWith("-")) break
                if (a == "--") break
                // Flags are kept exactly as written, including a `--f` spelling. Only the VALUED
                // lookup normalises `--` to `-`. A valued flag at the very end, with no following
                // argument, is kept alone.
                build.add(a)
                // "-f=value" carries its value; for "-f value" (or "--f value")
                // consume the following argument as well.
                if (!a.contains('=') && a.replace("--", "-") in VALUED &&
                    i + 1 < args.size
                ) {
                    build.add(args[i + 1])
                    i++
                }
                i++
            }

            // Skip the `--` separator so it is not taken as the target; everything after it is
            // target and program arguments.
            if (i < args.size && args[i] == "--") i++

            // Consecutive .go files form the target; otherwise the next argument does.
            val rawPkg = args.drop(i)
            val goFiles = rawPkg.takeWhile { it.endsWith(".go") }
            val target: String
            val pkgLen: Int
            when {
                goFiles.size == 1 -> {
                    target = goFiles.single()
                    pkgLen = 1
                }
                // Example: `cmd/a.go cmd/b.go x` gives dirs [cmd], target `./cmd` and program args
                // [x]. A file with no slash maps to `.`.
                goFiles.size > 1 -> {
                    // Several .go files: use their common directory, reject mixed dirs.
                    val dirs = goFiles.map { it.substringBeforeLast('/', ".").removePrefix("./").ifEmpty { "." } }
                        .distinct()
                    val dir = dirs.singleOrNull() ?: return null
                    target = if (dir == ".") "." else "./$dir"
                    pkgLen = goFiles.size
                }
                else -> {
                    // With no `.go` files the first remaining argument is the target. With none
                    // left, `.` is used and pkgLen 0 leaves no program arguments.
                    target = args.getOrNull(i) ?: "."
                    pkgLen = if (i < args.size) 1 else 0
                }
            }

            // Example: `-tags x main.go a` gives build [-tags, x], target main.go and program args
            // [a].
            return GoRunWords(build, target, args.drop(i + pkgLen))
        }

        /**
         * Splits `go test` arguments into build flags, target and `-test.`-prefixed
         * test arguments. Everything after `--` is passed to the test binary as is.
         *
         * Returns null when a positional contains `...`, when several positionals
         * are not all `.go` files, or when those files span more than one directory.
         */
        fun parseTestArgs(args: List<String>): GoRunWords? {
            val build = mutableListOf<String>()
            val test = mutableListOf<String>()
            val positional = mutableListOf<String>()

            var i = 0
            while (i < args.size) {
                val a = args[i]
                if (a == "--") {
                    // Nothing after `--` is parsed, so positionals and flags there never reach
                    // build or target.
                    test.addAll(args.drop(i + 1)) // passed through verbatim
                    break
                }
                if (!a.startsWith("-")) {
                    positional.add(a)
                    i++
                    continue
                }

                // `--run` is reduced to `-run` so both spellings match the single-dash sets. Build
                // flags still keep the original token.
                val body = if (a.startsWith("--")) a.drop(1) else a
                val eq = body.indexOf('=')
                val name = if (eq > 0) body.substring(0, eq) else body
                val value = if (eq > 0) body.substring(eq + 1) else null
                when {
                    name in TEST_STRIP_BOOL -> {}
                    name in TEST_BOOL ->
                        test.add(if (value != null) "-test." + name.drop(1) + "=" + value
                                 else "-test." + name.drop(1))
                    // A valued test flag at the end with no value is dropped.
                    name in TEST_VALUED -> if (value != null) {
                        test.add("-test." + name.drop(1) + "=" + value)
                    } else if (i + 1 < args.size) {
                        test.add("-test." + name.drop(1))
                        // The next token is taken even if it starts with `-`, e.g. `-run -x`.
                        test.add(args[++i]) // one token
                    }
                    name.startsWith("-test.") -> {
                        test.add(body)
                        // A bare -test.flag takes the next non-flag argument as its
                        // value, except -test.v.
                        if (value == null && i + 1 < args.size &&
                            !args[i + 1].startsWith("-") && name != "-test.v"
                        ) test.add(args[++i])
                    }
                    else -> {
                        // Unknown flags are treated as boolean, so a following value would become
                        // a positional.
                        build.add(a)
                        // "-f=value" carries its value in the token; "-f value"
                        // needs the next token consumed so it is not taken as
                        // a positional.
                        if (value == null && name in VALUED && i + 1 < args.size) {
                            build.add(args[i + 1])
                            i++
                        }
                    }
                }
                i++
            }

            // Package patterns such as `./...` are rejected.
            if (positional.any { it.contains("...") }) return null

            val target = when {
                positional.isEmpty() -> "."
                // A single positional is used as is, whether a file, a directory or an import
                // path.
                positional.size == 1 -> positional.single()
                positional.all { it.endsWith(".go") } -> {
                    val dirs = positional
                        .map { it.substringBeforeLast('/', ".").removePrefix("./").ifEmpty { "." } }
                        .distinct()
                    val dir = dirs.singleOrNull() ?: return null
                    if (dir == ".") "." else "./$dir"
                }
                else -> return null
            }
            return GoRunWords(build, target, test)
        }
    }
}
