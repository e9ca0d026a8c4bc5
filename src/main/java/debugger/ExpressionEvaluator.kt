package debugger

import com.altatix.debugger.eval.Expr

object ExpressionEvaluator {
    // Tokens of a Kotlin string literal that carry no text of their own: quotes and template punctuation.
    private val templateDelimiters = setOf("\"", "\"\"\"", "$", "\${", "}")

    /**
     * Parses [expression] as a [language] ("kotlin" or "java") expression and converts it
     * to an [Expr].
     *
     * The expression is wrapped in parentheses inside a declaration before parsing. Unless
     * the tree is free of errors and contains a parenthesized expression spanning exactly
     * the wrapped input, the input wasn't a single expression and is refused.
     */
    fun parse(language: String, expression: String): Expr {
        // Trimming keeps surrounding whitespace out of the byte span computed below.
        val source = expression.trim()
        if (source.isEmpty()) throw DebugException("There is no expression to evaluate.")
        // The expression sits in a value position: a Kotlin property initializer, or a Java local
        // inside a method, which Java requires to be inside a class.
        val (prefix, suffix) = when (language) {
            "kotlin" -> "val __ = (" to ")\n"
            "java" -> "class __E { void __m() { Object __ = (" to "); } }\n"
            else -> throw DebugException("Expressions are evaluated in Kotlin and Java only.")
        }
        val parsed = SyntaxParser.parse(language, prefix + source + suffix)
        // Byte offsets the parentheses around the user's expression must span.
        val start = prefix.toByteArray(Charsets.UTF_8).size - 1
        val end = start + source.toByteArray(Charsets.UTF_8).size + 2
        // Requiring the exact span refuses inputs that balance only by accident. "a) + (b" wraps
        // to "(a) + (b)", which parses, but no parenthesized expression covers start..end.
        val wrapper = parsed.root().descendants().firstOrNull {
            it.type() == "parenthesized_expression" &&
                it.startOffset() == start && it.endOffset() == end
        }
        // The tree must have no error flag, no ERROR node and no missing node; any one of these
        // refuses the input.
        if (parsed.hasError() || wrapper == null || parsed.root().descendants().any {
                it.type() == "ERROR" || it.isMissing()
            }
        ) {
            throw DebugException("`$source` could not be read as a ${languageName(language)} expression.")
        }
        val converter = when (language) {
            "kotlin" -> KotlinTreeConverter(parsed)
            else -> JavaTreeConverter(parsed)
        }
        // The wrapper parentheses are not part of the user's text, so only its single child is
        // converted. The user's own parentheses are handled by convert.
        return converter.convert(converter.onlyChild(wrapper))
    }

    private fun languageName(language: String): String =
        if (language == "kotlin") "Kotlin" else "Java"

    // ---------------- syntax tree -> Expr ----------------

    private abstract class SyntaxConverter(private val tree: ParsedFile) {
        fun text(node: SyntaxNode): String = tree.textOf(node)

        /** Named children that are neither errors nor extras. Kotlin's `null` literal is an unnamed token, so it counts as named. */
        fun children(node: SyntaxNode): List<SyntaxNode> =
            node.children().filter { (it.isNamed || it.type() == "null") && !it.isError && !it.isExtra }

        /** Literal text of the node's unnamed children (its operators). */
        fun childTexts(node: SyntaxNode): List<String> =
            node.children().filter { !it.isNamed && it.type() != "null" }.map { text(it) }

        /** A production with a single syntactic child just forwards to it. */
        fun onlyChild(node: SyntaxNode): SyntaxNode =
            children(node).singleOrNull() ?: fail(node)

        /** What happens to anything the evaluator cannot reduce to a value. */
        fun fail(node: SyntaxNode): Nothing =
            throw DebugException("`${text(node).trim()}` is not something the debugger evaluates yet.")

        abstract fun convert(node: SyntaxNode): Expr

        /** A two-operand node whose operator is the single unnamed child's text. */
        fun binary(node: SyntaxNode, kind: Expr.EqualsKind = Expr.EqualsKind.IDENTITY): Expr {
            val operands = children(node)
            // Exactly two operands and one operator are required; anything else is refused.
            if (operands.size != 2) fail(node)
            val op = childTexts(node).singleOrNull() ?: fail(node)
            return Expr.Binary(op, convert(operands[0]), convert(operands[1]), kind)
        }

        /** Builds a numeric constant from the spelling of a literal token. */
        fun numberLiteral(node: SyntaxNode, raw: String, javaInt: Boolean = false): Expr.Literal {
            // Underscores are digit separators only, so "1_000" parses as "1000".
            val s = raw.replace("_", "")
            return try {
                when {
                    s.endsWith("L", ignoreCase = true) ->
                        Expr.Literal(parseIntegerLiteral(s.dropLast(1)))
                    // Hex is excluded because 'f' and 'd' are hex digits, so "0xFF" is not a
                    // float.
                    s.endsWith("f", ignoreCase = true) && !s.startsWith("0x", ignoreCase = true) ->
                        Expr.Literal(s.dropLast(1).toFloat())
                    s.endsWith("d", ignoreCase = true) && !s.startsWith("0x", ignoreCase = true) ->
                        Expr.Literal(s.dropLast(1).toDouble())
                    // An integer has no '.' and no exponent. Hex is exempt from the exponent test
                    // because 'e' is a hex digit, so "0x1E" is an integer and "1e3" a double.
                    !s.contains('.') && (!(s.contains('e') || s.contains('E')) || s.startsWith("0x", ignoreCase = true)) -> {
                        val value = parseIntegerLiteral(s)
                        // A value that fits becomes an Int; otherwise it stays a Long.
                        // "3000000000" and Kotlin's "0xFFFFFFFF" both become Long.
                        if (value in Int.MIN_VALUE..Int.MAX_VALUE) Expr.Literal(value.toInt())
                        // A Java hex or binary int literal fills all 32 bits: "0xFFFFFFFF" is -1.
                        else if (javaInt && value <= 0xFFFFFFFFL) Expr.Literal(value.toInt())
                        else Expr.Literal(value)
                    }
                    else -> Expr.Literal(s.toDouble())
                }
            } catch (e: NumberFormatException) {
                // This includes values too large for a Long, such as a hex literal beyond
                // Long.MAX_VALUE.
                fail(node)
            }
        }

        /** Decimal, hex (`0x`), and binary (`0b`) integer spellings (no suffix, no underscores). */
        private fun parseIntegerLiteral(s: String): Long = when {
            s.startsWith("0x", ignoreCase = true) -> s.drop(2).toLong(16)
            s.startsWith("0b", ignoreCase = true) -> s.drop(2).toLong(2)
            else -> s.toLong()
        }

        /**
         * Resolves one backslash escape sequence (a single `\X`, or `\uXXXX`) to the
         * character it denotes. Character literals, string literals, and plain
         * `string_content` all funnel through here.
         */
        fun unescapeSequence(node: SyntaxNode, s: String): String {
            if (s.startsWith("\\u") && s.length == 6) {
                val code = s.drop(2).toIntOrNull(16) ?: fail(node)
                return code.toChar().toString()
            }
            // Every other escape is a backslash and one character; unknown letters fall to the
            // else branch and are refused.
            if (s.length != 2) fail(node)
            return when (val escape = s[1]) {
                'n' -> "\n"
                't' -> "\t"
                'r' -> "\r"
                'b' -> "\b"
                '0' -> "\u0000"
                '\\', '"', '\'', '$' -> escape.toString()
                else -> fail(node)
            }
        }
    }

    /**
     * Converts Java syntax nodes to [Expr]: literals, names, operators, field and
     * element access, and calls. Anything else is refused.
     */
    private class JavaTreeConverter(tree: ParsedFile) : SyntaxConverter(tree) {
        override fun convert(node: SyntaxNode): Expr = when (node.type()) {
            "parenthesized_expression" -> convert(onlyChild(node))

            // scalars
            "decimal_integer_literal",
            "decimal_floating_point_literal" -> numberLiteral(node, text(node))
            "hex_integer_literal",
            "binary_integer_literal" -> numberLiteral(node, text(node), javaInt = true)
            "true", "false" -> Expr.Literal(node.type() == "true")
            "null_literal" -> Expr.Literal(null)
            "character_literal" -> {
                val inner = text(node).removeSurrounding("'")
                val char = if (inner.startsWith("\\")) {
                    unescapeSequence(node, inner)
                } else {
                    inner
                }.singleOrNull() ?: fail(node)
                Expr.Literal(char)
            }

            "this" -> Expr.This
            "identifier" -> Expr.Name(text(node))

            "binary_expression" -> {
                // No kind is passed, so Java operators take the default IDENTITY.
                val operator = node.child("operator") ?: fail(node)
                Expr.Binary(
                    text(operator),
                    convert(node.child("left") ?: fail(node)),
                    convert(node.child("right") ?: fail(node))
                )
            }
            "unary_expression" -> {
                val operator = node.child("operator")?.let(::text)
                // A missing operator is null, which is not in the set, so it fails here. The elvis
                // on the next line only satisfies the type checker.
                if (operator !in setOf("!", "-", "+")) fail(node)
                Expr.Unary(operator ?: fail(node), convert(node.child("operand") ?: fail(node)))
            }
            "ternary_expression" -> Expr.Conditional(
                convert(node.child("condition") ?: fail(node)),
                convert(node.child("consequence") ?: fail(node)),
                convert(node.child("alternative") ?: fail(node))
            )

            "field_access" -> Expr.Member(
                convert(node.child("object") ?: fail(node)),
                text(node.child("field") ?: fail(node))
            )
            "array_access" -> Expr.Index(
                convert(node.child("array") ?: fail(node)),
                convert(node.child("index") ?: fail(node))
            )

            "method_invocation" -> {
                val arguments = node.child("arguments") ?: fail(node)
                val receiver = node.child("object")?.let { convert(it) }
                val name = text(node.child("name") ?: fail(node))
                val args = children(arguments).map { convert(it) }
                Expr.Call(receiver, name, args)
            }

            // a string literal's fragments and escapes, joined without its quotes
            "string_literal" -> {
                // Quote tokens contribute nothing; any child other than fragments and escapes
                // refuses the literal.
                val content = node.children().joinToString("") { part ->
                    when (part.type()) {
                        "escape_sequence" -> unescapeSequence(part, text(part))
                        "string_fragment" -> text(part)
                        "\"" -> ""
                        else -> fail(node)
                    }
                }
                Expr.Literal(content)
            }
            else -> fail(node)
        }
    }

    /**
     * Converts Kotlin syntax nodes to [Expr]: literals, names, calls, operators,
     * elvis, null assertion, member and safe-member access, indexing, and string
     * templates. Anything else is refused.
     */
    private class KotlinTreeConverter(tree: ParsedFile) : SyntaxConverter(tree) {
        override fun convert(node: SyntaxNode): Expr = when (node.type()) {
            // scalars
            "integer_literal",
            "long_literal",
            "hex_literal",
            "bin_literal",
            "real_literal" -> numberLiteral(node, text(node))
            "boolean_literal" -> Expr.Literal(text(node) == "true")
            "null_literal", "null" -> Expr.Literal(null)
            "character_literal" -> characterValue(node).singleOrNull()?.let { Expr.Literal(it) } ?: fail(node)

            // A labelled `this@Outer` names another receiver, which Expr cannot tell apart.
            "this_expression" -> if (text(node) == "this") Expr.This else fail(node)
            "simple_identifier" -> Expr.Name(text(node))
            "parenthesized_expression" -> convert(onlyChild(node))

            // Operators: prefix/postfix `!`/±, binary arithmetic/comparison/logic, and ?: elvis
            "disjunction_expression",
            "conjunction_expression",
            "comparison_expression",
            "additive_expression",
            "multiplicative_expression" -> binary(node)
            "equality_expression" -> {
                val operator = childTexts(node).singleOrNull() ?: fail(node)
                val operands = children(node)
                if (operands.size != 2) fail(node)
                when (operator) {
                    "==", "!=" -> Expr.Binary(operator, convert(operands[0]), convert(operands[1]), Expr.EqualsKind.EQUALS)
                    "===", "!==" -> Expr.Binary(operator.dropLast(1), convert(operands[0]), convert(operands[1]), Expr.EqualsKind.IDENTITY)
                    else -> fail(node)
                }
            }
            "elvis_expression" -> {
                val operands = children(node)
                if (operands.size != 2) fail(node)
                Expr.Elvis(convert(operands[0]), convert(operands[1]))
            }
            "prefix_expression" -> {
                val operator = childTexts(node).singleOrNull()
                if (operator !in setOf("!", "-", "+")) fail(node)
                // The !! cannot throw: null was rejected by the set test above.
                Expr.Unary(operator!!, convert(children(node).singleOrNull() ?: fail(node)))
            }
            "postfix_expression" -> {
                // Only the "!!" postfix is accepted; increments and decrements are refused.
                if (childTexts(node) != listOf("!!")) fail(node)
                Expr.NotNull(convert(children(node).single()))
            }

            // Navigation, indexing, invocation
            "navigation_expression" -> {
                val (target, suffix) = splitChildren(node)
                // The access is safe exactly when the suffix contains "?.".
                Expr.Member(convert(target), selectorName(suffix), childTexts(suffix).contains("?."))
            }
            "indexing_expression" -> {
                val (target, suffix) = splitChildren(node)
                Expr.Index(
                    convert(target),
                    convert(children(suffix).singleOrNull() ?: fail(suffix))
                )
            }
            "call_expression" -> convertCall(node)

            // String templates: literal text, escapes, and interpolated names and expressions
            "string_literal" -> convertStringLiteral(node)
            else -> fail(node)
        }

        /** The node's two named children; anything else is refused. */
        private fun splitChildren(node: SyntaxNode): Pair<SyntaxNode, SyntaxNode> {
            val operands = children(node)
            if (operands.size != 2) fail(node)
            return operands[0] to operands[1]
        }

        private fun selectorName(node: SyntaxNode): String {
            val name = children(node).singleOrNull()
                ?.takeIf { it.type() == "simple_identifier" }
                ?: fail(node)
            return text(name)
        }

        private fun convertCall(node: SyntaxNode): Expr {
            val (callee, suffix) = splitChildren(node)
            // The call suffix must hold exactly one value_arguments child; anything else refuses
            // the whole call.
            val arguments = children(suffix).singleOrNull()
                ?.takeIf { it.type() == "value_arguments" } ?: fail(node)
            val args = children(arguments).map { argument ->
                // a named argument (`x = ...`) has a non-expression token child
                if (argument.type() != "value_argument" || "=" in childTexts(argument)) fail(argument)
                convert(children(argument).singleOrNull() ?: fail(argument))
            }
            // A bare name is called without a receiver; a navigation callee splits into receiver,
            // name and safe-call flag.
            return when (callee.type()) {
                "simple_identifier" -> Expr.Call(null, text(callee), args)
                "navigation_expression" -> {
                    val (receiver, selector) = splitChildren(callee)
                    Expr.Call(
                        convert(receiver),
                        selectorName(selector),
                        args,
                        childTexts(selector).contains("?.")
                    )
                }
                else -> fail(node)
            }
        }

        private fun convertStringLiteral(node: SyntaxNode): Expr {
            // Triple-quoted strings keep their content verbatim; only regular strings have their
            // content unescaped.
            val rawString = text(node).startsWith("\"\"\"")
            val parts = mutableListOf<Expr>()
            val literal = StringBuilder()

            fun flushLiteral() {
                if (literal.isNotEmpty()) parts.add(Expr.Literal(literal.toString()))
                literal.clear()
            }
            for (part in node.children()) when (part.type()) {
                "string_content" -> literal.append(
                    if (rawString) text(part) else unescapeString(part, text(part))
                )

                "character_escape_seq", "escape_sequence" ->
                    literal.append(unescapeSequence(part, text(part)))
                "interpolated_identifier" -> {
                    // Pending literal text is flushed first so that text and interpolated values
                    // keep their order.
                    flushLiteral()
                    parts.add(Expr.Name(text(part)))
                }

                "interpolated_expression" -> {
                    flushLiteral()
                    parts.add(convert(children(part).singleOrNull() ?: fail(part)))
                }

                else -> if (text(part) !in templateDelimiters) fail(part)
            }
            flushLiteral()
            // "" gives an empty literal, plain text collapses to one Literal, and anything
            // interpolated becomes a Template. For example, "a$b" gives Template[Literal("a"),
            // Name("b")].
            return when {
                parts.isEmpty() -> Expr.Literal("")
                parts.size == 1 && (parts[0] as? Expr.Literal)?.value is String -> parts[0]
                else -> Expr.Template(parts)
            }
        }

        /** Resolves backslash escapes in an escaped Kotlin string’s `string_content` leaf. */
        private fun unescapeString(node: SyntaxNode, s: String): String {
            if ('\\' !in s) return s
            val result = StringBuilder(s.length)
            var index = 0
            while (index < s.length) {
                // A backslash as the final character has nothing to escape and is copied as it is.
                if (s[index] == '\\' && index + 1 < s.length) {
                    val length = if (s[index + 1] == 'u') {
                        6
                    } else {
                        2
                    }
                    result.append(
                        unescapeSequence(
                            node,
                            s.substring(index, (index + length).coerceAtMost(s.length))
                        )
                    )
                    index += length
                } else {
                    result.append(s[index++])
                }
            }
            return result.toString()
        }

        private fun characterValue(node: SyntaxNode): String {
            val inner = text(node).removeSurrounding("'")
            return if (inner.startsWith("\\")) unescapeSequence(node, inner) else inner
        }
    }
}
