package debugger

internal object BashCommandParser {
    /**
     * Return program + argv from `command`, or null if it isn't a single-verb
     * command with plain word/number/raw_string args.
     *
     * Arguments are the command's `argument` children; single-quoted `raw_string`
     * tokens have their quotes stripped.
     */
    fun parseArgs(command: String): List<String>? {
        // Any parser exception becomes null instead of propagating to the caller.
        val parsed = runCatching { SyntaxParser.parse("bash", command) }.getOrNull() ?: return null
        val root = parsed.root()
        val commands =
            root.walk()
                .filter { it.isCommandNode() }
                .toList()
        // Pipelines, lists and command substitutions hold more than one command node, so they
        // return null.
        val commandNode = commands.singleOrNull() ?: return null
        // The single command must be a direct child of the root.
        if (commandNode.parent() != root) return null
        // Reject any tree with parse errors.
        if (root.walk().any { it.type() == "ERROR" }) return null
        // Redirects / env assignments turn the line into pipes-and-state, not a
        // visual argv the user can reason about.
        if (commandNode.children().any { it.type() == "redirect" || it.type() == "variable_assignment" }) return null

        // The verb must be a single literal node; anything else returns null.
        val verbNode = commandNode.child("name")?.children()?.singleOrNull() ?: return null
        if (verbNode.type() !in ARGUMENT_TYPES) return null
        // Single quotes are stripped; word and number nodes lose their backslash escapes (`a\ b` is `a b`).
        val verb = parsed.textOf(verbNode).let { if (verbNode.type() == "raw_string") it.removeSurrounding("'") else it.replace(ESCAPE, "$1") }
        val argNodes = commandNode.childrenNamed("argument")
        if (argNodes.any { it.type() !in ARGUMENT_TYPES }) return null
        return listOf(verb) + (argNodes.map {
            val t = parsed.textOf(it)
            if (it.type() == "raw_string") t.removeSurrounding("'") else t.replace(ESCAPE, "$1")
        })
    }

    /** Rejoin [args] into a shell-safe string. */
    fun quoteArgs(args: List<String>): String = args.joinToString(" ") { shellQuote(it) }

    /** Single-quote [arg] unless it consists only of shell-safe characters. */
    fun shellQuote(arg: String): String {
        // A string made only of safe characters, such as `foo.txt`, stays bare. An empty string
        // becomes `''`, so it survives as an argument.
        if (arg.isNotEmpty() && arg.all { it.isLetterOrDigit() || it in "-_./=:@,+%" }) return arg
        // Inside single quotes only the quote itself is special, so each one is closed, escaped
        // and reopened: `it's` becomes `'it'\''s'`.
        return "'" + arg.replace("'", "'\\''") + "'"
    }

    /**
     * Arg nodes that render as a clean visual argv token. `raw_string`
     * (single-quoted) is stripped of its quotes before rejoin. Composite
     * (double-quoted strings with embedded $(…)/$var) and all dynamic nodes
     * stay rejected — they're not plain literals and the visual would lie.
     */
    private val ARGUMENT_TYPES = setOf("word", "number", "raw_string")

    private val ESCAPE = Regex("\\\\(.)")

    private fun SyntaxNode.isCommandNode(): Boolean = type() == "command"
}
