/*
 * Turns trimmed Kotlin or Java expression text into an Expr tree for the debugger to evaluate.
 * parse wraps the text in a declaration, runs SyntaxParser on it, and finds the parenthesized node
 * whose byte span exactly matches the wrapped text. It then passes that node's only child to a
 * per-language converter. Both converters share helpers for filtering children, binary operators,
 * number literals and escapes. Each recursive convert dispatches on the node type and calls fail,
 * which throws EvaluationException, for anything it does not map.
 */
package debugger.expr

import com.altatix.debugger.eval.Expr

/**
 * Parses a trimmed Kotlin or Java expression and maps the syntax tree onto
 * [Expr], the debugger's own expression language.
 */
object ExpressionParser {

  /**
   * Parses [source] as a Kotlin or Java expression.
   *
   * The expression is wrapped into a declaration and the resulting syntax
   * tree is searched for that exact expression, so malformed text and
   * declarations are rejected instead of quietly running as something else.
   */
  fun parse(language: String, source: String): Expr {
    val expression = source.trim()
    if (expression.isEmpty()) {
      // Blank or whitespace-only input is rejected before any parsing.
      throw EvaluationException("There is no expression to evaluate.")
    }

    // Language names are matched exactly, so "Kotlin" or "JAVA" reach the else branch. The Java
    // form needs a class and method because a bare Java statement does not parse at top level.
    val (prefix, suffix) =
      when (language) {
        "kotlin" -> "val __ = (" to ")\n"
        "java" -> "class __E { void __m() { Object __ = (" to "); } }\n"
        else -> throw EvaluationException("Expressions are evaluated in Kotlin and Java only.")
      }
    val wrapped = prefix + expression + suffix
    val tree = SyntaxParser.parse(language, wrapped)
    // The tree's offsets are bytes, so the expression's span is measured in UTF-8.
    val begin = prefix.toByteArray(Charsets.UTF_8).size - 1
    val end = begin + expression.toByteArray(Charsets.UTF_8).size + 2

    // Matching the exact span rejects text that closes the wrapper's parenthesis early. For
    // example, "1) + (2" yields the nodes "(1)" and "(2)", and neither spans the whole input.
    val parenthesized =
      tree.root.descendants.firstOrNull {
        it.type == "parenthesized_expression" && it.start == begin && it.end == end
      }
    // Any error node means the text was not one expression.
    val clean = tree.root.descendants.none { it.type == "ERROR" || it.isError }
    // All three checks must pass. The tree-level flag, the error-node scan and the span match each
    // catch a different way the wrapped text can fail to be one expression.
    if (tree.hasErrors || parenthesized == null || !clean) {
      throw EvaluationException(
        "`$expression` could not be read as a ${languageName(language)} expression."
      )
    }

    val converter =
      when (language) {
        "kotlin" -> KotlinConverter(tree)
        else -> JavaConverter(tree)
      }
    // The wrapper's parenthesized node has exactly one named child, the user's expression, and
    // conversion starts from it.
    return converter.convert(converter.singleChild(parenthesized))
  }

  /**
   * Any value other than "kotlin" reads as Java, since parse has already rejected every other
   * language.
   */
  private fun languageName(language: String) =
    when (language) {
      "kotlin" -> "Kotlin"
      else -> "Java"
    }

  /**
   * Reads the tree into [Expr] for one language.
   *
   * Node types without an [Expr] form fail with an [EvaluationException].
   */
  private abstract class SyntaxConverter(private val tree: SyntaxTree) {
    fun text(node: SyntaxNode) = tree.text(node)

    /**
     * Extra nodes, such as comments, and nodes the parser inserted as missing are dropped, so
     * positional checks see only real operands.
     */
    fun namedChildren(node: SyntaxNode) = node.children.filter { it.isNamed && !it.isExtra && !it.isMissing }

    /**
     * Unnamed children are punctuation and operator tokens, returned as their text. Callers use
     * this to read an operator such as "+" or "?.".
     */
    fun anonymousTokens(node: SyntaxNode) = node.children.filterNot { it.isNamed }.map { text(it) }

    /**
     * Fails unless exactly one named child remains.
     */
    fun singleChild(node: SyntaxNode) = namedChildren(node).singleOrNull() ?: fail(node)

    fun fail(node: SyntaxNode): Nothing =
      throw EvaluationException("`${text(node).trim()}` is not something the debugger evaluates yet.")

    abstract fun convert(node: SyntaxNode): Expr

    /**
     * Expects exactly two operands and one operator token. Equality defaults to IDENTITY unless
     * the caller passes EQUALS.
     */
    fun binary(node: SyntaxNode, equality: Expr.EqualsKind = Expr.EqualsKind.IDENTITY): Expr {
      val operands = namedChildren(node)
      if (operands.size != 2) fail(node)
      val operator = anonymousTokens(node).singleOrNull() ?: fail(node)
      return Expr.Binary(operator, convert(operands[0]), convert(operands[1]), equality)
    }

    /**
     * The order of branches matters. The L suffix is tested first, and the f, d and exponent tests
     * skip 0x text because f, d and e are hex digits, so "0x1F" stays the int 31. Underscores are
     * removed first, so "1_000L" becomes the Long 1000. "2147483648" exceeds Int and stays a Long.
     * Any NumberFormatException, such as for a bare "0x" or a value above Long range, becomes
     * fail.
     */
    fun numberLiteral(node: SyntaxNode, text: String, javaInt: Boolean = false): Expr.Literal {
      val clean = text.replace("_", "")
      return try {
        when {
          clean.endsWith("L", ignoreCase = true) ->
            Expr.Literal(parseIntegerLiteral(clean.dropLast(1)))
          clean.endsWith("f", ignoreCase = true) && !clean.startsWith("0x", true) ->
            Expr.Literal(clean.dropLast(1).toFloat())
          clean.endsWith("d", ignoreCase = true) && !clean.startsWith("0x", true) ->
            Expr.Literal(clean.dropLast(1).toDouble())
          "." in clean || ("e" in clean || "E" in clean) && !clean.startsWith("0x", true) ->
            Expr.Literal(clean.toDouble())
          else -> {
            // With javaInt, values up to 0xFFFFFFFF are narrowed to Int. Without it, decimal text
            // beyond Int range stays a Long.
            val number = parseIntegerLiteral(clean)
            if (number in Int.MIN_VALUE..Int.MAX_VALUE) Expr.Literal(number.toInt())
            // A Java hex or binary int literal fills all 32 bits: `0xFFFFFFFF` is -1.
            else if (javaInt && number <= 0xFFFFFFFFL) Expr.Literal(number.toInt()) else Expr.Literal(number)
          }
        }
      } catch (e: NumberFormatException) {
        fail(node)
      }
    }

    /** Reads integer text with an optional `0x` or `0b` prefix. */
    private fun parseIntegerLiteral(text: String): Long =
      when {
        // The prefix is removed before the radix parse. "0b101" becomes "101" in base 2, giving 5.
        text.startsWith("0x", ignoreCase = true) -> text.drop(2).toLong(16)
        text.startsWith("0b", ignoreCase = true) -> text.drop(2).toLong(2)
        else -> text.toLong()
      }

    /** Decodes one escape sequence: a backslash and one character, or `\u` and four hex digits. */
    fun decodeEscape(node: SyntaxNode, text: String): String {
      if (text.startsWith("\\u") && text.length == 6) {
        val code = text.drop(2).toIntOrNull(16) ?: fail(node)
        return code.toChar().toString()
      }
      // Other escapes must be a backslash plus one character. The '$' case covers Kotlin's \$, and
      // '0' accepts only a lone \0, so longer octal escapes fail.
      if (text.length != 2) fail(node)
      return when (text[1]) {
        '"', '\\', '$', '\'' -> text[1].toString()
        'n' -> "\n"
        'r' -> "\r"
        't' -> "\t"
        'b' -> "\b"
        '0' -> "\u0000"
        else -> fail(node)
      }
    }
  }

  /**
   * Kotlin grammar nodes are read by position: named children are operands and anonymous tokens
   * are operators.
   */
  private class KotlinConverter(tree: SyntaxTree) : SyntaxConverter(tree) {
    override fun convert(node: SyntaxNode): Expr =
      when (node.type) {
        "integer_literal", "hex_literal", "bin_literal", "real_literal", "long_literal" ->
          numberLiteral(node, text(node))
        "boolean_literal" -> Expr.Literal(text(node) == "true")
        "null_literal" -> Expr.Literal(null)
        "character_literal" ->
          charLiteralValue(node).singleOrNull()?.let { Expr.Literal(it) } ?: fail(node)
        "string_literal" -> convertString(node)

        "simple_identifier" -> Expr.Name(text(node))
        // A labelled `this@Outer` names another receiver, which Expr cannot tell apart.
        "this_expression" -> if (text(node) == "this") Expr.This else fail(node)
        "parenthesized_expression" -> convert(singleChild(node))

        "navigation_expression" -> {
          val (receiver, selector) = splitPair(node)
          // A "?." token in the selector marks a safe-call member access.
          Expr.Member(convert(receiver), selectorName(selector), "?." in anonymousTokens(selector))
        }
        "call_expression" -> convertCall(node)
        "indexing_expression" -> {
          val (receiver, indices) = splitPair(node)
          val mine = convert(receiver)
          // Only a single index is accepted, so a[i, j] fails.
          val element = namedChildren(indices).singleOrNull() ?: fail(indices)
          Expr.Index(mine, convert(element))
        }

        "prefix_expression" -> {
          val operator = anonymousTokens(node).singleOrNull()
          val operand = namedChildren(node).singleOrNull()
          // Increment and decrement prefixes, and any other operator, fail.
          if (operator != null && operator in setOf("!", "-", "+") && operand != null) {
            Expr.Unary(operator, convert(operand))
          } else {
            fail(node)
          }
        }
        "postfix_expression" -> {
          // Only the `!!` suffix is evaluated.
          if (anonymousTokens(node) == listOf("!!")) Expr.NotNull(convert(namedChildren(node).single())) else fail(node)
        }

        "multiplicative_expression", "additive_expression",
        "comparison_expression", "conjunction_expression", "disjunction_expression" -> binary(node)

        "equality_expression" -> {
          // The equality operator is read first so operand-count failures and unknown operators
          // both surface through fail.
          val operator = anonymousTokens(node).singleOrNull() ?: fail(node)
          val operands = namedChildren(node)
          if (operands.size != 2) fail(node)
          when (operator) {
            "!=", "==" -> Expr.Binary(operator, convert(operands[0]), convert(operands[1]), Expr.EqualsKind.EQUALS)
            // Identity operators become their equality form with the IDENTITY kind.
            "!==", "===" -> Expr.Binary(operator.dropLast(1), convert(operands[0]), convert(operands[1]), Expr.EqualsKind.IDENTITY)
            else -> fail(node)
          }
        }

        "elvis_expression" -> {
          val operands = namedChildren(node)
          if (operands.size != 2) fail(node)
          Expr.Elvis(convert(operands[0]), convert(operands[1]))
        }

        else -> fail(node)
      }

    /** The two named children of a binary-shaped node, in order. */
    private fun splitPair(node: SyntaxNode): Pair<SyntaxNode, SyntaxNode> {
      val children = namedChildren(node)
      if (children.size != 2) fail(node)
      return children[0] to children[1]
    }

    /**
     * The selector must be a plain identifier, so a qualified this or a callable reference fails.
     */
    private fun selectorName(node: SyntaxNode): String {
      val name = namedChildren(node).singleOrNull()
      return if (name != null && name.type == "simple_identifier") text(name) else fail(node)
    }

    private fun convertCall(node: SyntaxNode): Expr {
      val (receiver, suffix) = splitPair(node)
      // The call suffix must hold only value_arguments. Type arguments or a trailing lambda add
      // another named child, so the call fails.
      val arguments = namedChildren(suffix).singleOrNull() ?: fail(node)
      if (arguments.type != "value_arguments") fail(node)
      val args =
        namedChildren(arguments).map { argument ->
          // Named arguments are not evaluated.
          if (argument.type != "value_argument" || "=" in anonymousTokens(argument)) fail(argument)
          convert(namedChildren(argument).singleOrNull() ?: fail(argument))
        }
      return when {
        // A bare identifier receiver is an unqualified call with no object. A navigation receiver
        // splits into object and method name. Any other receiver, such as (f)(), fails.
        receiver.type == "simple_identifier" -> Expr.Call(null, text(receiver), args)
        receiver.type == "navigation_expression" -> {
          val (object_, method) = splitPair(receiver)
          Expr.Call(convert(object_), selectorName(method), args, "?." in anonymousTokens(method))
        }
        else -> fail(node)
      }
    }

    private fun convertString(node: SyntaxNode): Expr {
      // Raw triple-quoted strings keep backslashes literally, so only ordinary strings go through
      // unescapeText.
      val rawString = text(node).startsWith("\"\"\"")
      val parts = mutableListOf<Expr>()
      val literal = StringBuilder()
      // Anonymous children are visited too, so delimiter tokens reach the else branch and any
      // unexpected token fails.
      for (content in node.children) {
        when (content.type) {
          "string_content" -> literal.append(if (rawString) text(content) else unescapeText(content, text(content)))
          "character_escape_seq", "escape_sequence" ->
            literal.append(decodeEscape(content, text(content)))
          "interpolated_identifier" -> {
            // Pending text is flushed before each interpolation so parts stay in source order. For
            // example, "a${b}c" yields a Literal for "a", the converted b, and a Literal for "c".
            flushText(literal, parts)
            parts += Expr.Name(text(content))
          }
          "interpolated_expression" -> {
            flushText(literal, parts)
            val inner = namedChildren(content).singleOrNull() ?: fail(content)
            parts += convert(inner)
          }
          else ->
            if (text(content) !in stringDelimiters) fail(content)
        }
      }
      flushText(literal, parts)
      // Empty text yields an empty literal, and a single text part is returned unwrapped. A
      // lone interpolation such as `"$x"` or `"${1}"` stays a Template.
      return when {
        parts.isEmpty() -> Expr.Literal("")
        parts.size == 1 && (parts[0] as? Expr.Literal)?.value is String -> parts[0]
        else -> Expr.Template(parts)
      }
    }

    /** Turns escape sequences in ordinary string content into their values. */
    private fun unescapeText(node: SyntaxNode, text: String): String {
      // Text without a backslash is returned as is, without copying.
      if ('\\' !in text) return text
      val result = StringBuilder(text.length)
      var index = 0
      while (index < text.length) {
        // A backslash as the final character is copied literally, because nothing follows it to
        // decode.
        if (text[index] == '\\' && index + 1 < text.length) {
          val length = if (text[index + 1] == 'u') 6 else 2
          result.append(decodeEscape(node, text.substring(index, minOf(index + length, text.length))))
          index += length
        } else {
          result.append(text[index++])
        }
      }
      return result.toString()
    }

    private fun charLiteralValue(node: SyntaxNode): String {
      val inner = text(node).removeSurrounding("'")
      // The caller requires the decoded result to be exactly one character.
      return if (inner.startsWith("\\")) decodeEscape(node, inner) else inner
    }

    /**
     * Clearing after each flush lets the builder collect the next run of text.
     */
    private fun flushText(literal: StringBuilder, parts: MutableList<Expr>) {
      if (literal.isNotEmpty()) parts += Expr.Literal(literal.toString())
      literal.clear()
    }
  }

  /**
   * Java grammar nodes expose named fields, so this converter reads node.child(name) rather than
   * counting children. Hex and binary integers are narrowed as 32-bit values.
   */
  private class JavaConverter(tree: SyntaxTree) : SyntaxConverter(tree) {
    override fun convert(node: SyntaxNode): Expr =
      when (node.type) {
        "decimal_integer_literal", "decimal_floating_point_literal" -> numberLiteral(node, text(node))
        "hex_integer_literal", "binary_integer_literal" -> numberLiteral(node, text(node), javaInt = true)
        "true", "false" -> Expr.Literal(node.type == "true")
        "null_literal" -> Expr.Literal(null)
        // Escape sequences are separate children, so the string is unescaped
        // as it is reassembled.
        "string_literal" -> Expr.Literal(
          node.children.joinToString("") { child ->
            when (child.type) {
              "\"" -> ""
              "string_fragment" -> text(child)
              "escape_sequence" -> decodeEscape(child, text(child))
              else -> fail(node)
            }
          },
        )
        "character_literal" -> {
          // Matches the Kotlin handling: quotes are stripped, an escape is decoded, and anything
          // other than one character fails.
          val inner = text(node).removeSurrounding("'")
          (if (inner.startsWith("\\")) decodeEscape(node, inner) else inner)
            .singleOrNull()?.let { Expr.Literal(it) } ?: fail(node)
        }
        "identifier" -> Expr.Name(text(node))
        "this" -> Expr.This
        "parenthesized_expression" -> convert(singleChild(node))

        "field_access" -> {
          Expr.Member(convert(node.child("object") ?: fail(node)), text(node.child("field") ?: fail(node)))
        }
        "method_invocation" -> {
          // A missing object field means an unqualified call, so the Call gets a null receiver.
          val arguments = node.child("arguments") ?: fail(node)
          Expr.Call(
            node.child("object")?.let(::convert),
            text(node.child("name") ?: fail(node)),
            namedChildren(arguments).map(::convert),
          )
        }

        "array_access" ->
          Expr.Index(
            convert(node.child("array") ?: fail(node)),
            convert(node.child("index") ?: fail(node)),
          )

        "unary_expression" -> {
          // Only !, - and + are mapped. ~ and any other operator fail.
          val operator = node.child("operator")?.let(::text)
          if (operator == null || operator !in setOf("!", "-", "+")) fail(node)
          Expr.Unary(operator, convert(node.child("operand") ?: fail(node)))
        }

        "binary_expression" -> {
          // The operator text is passed through unchanged, and the equality kind is left to
          // Expr.Binary's default.
          Expr.Binary(
            text(node.child("operator") ?: fail(node)),
            convert(node.child("left") ?: fail(node)),
            convert(node.child("right") ?: fail(node)),
          )
        }

        "ternary_expression" ->
          Expr.Conditional(
            convert(node.child("condition") ?: fail(node)),
            convert(node.child("consequence") ?: fail(node)),
            convert(node.child("alternative") ?: fail(node)),
          )

        else -> fail(node)
      }
  }

  /** Tokens of a Kotlin string literal that add no text of their own. */
  private val stringDelimiters = setOf("\"", "\"\"\"", "${'$'}", "${'$'}{", "}")
}
