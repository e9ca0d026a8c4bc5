/*
 * Checks the syntax trees that ExpressionEvaluator.parse builds from Kotlin and Java source,
 * compared as Expr nodes, and the DebugException it raises for input it refuses. The cases pin
 * down precedence, literal types that differ between the two languages, equality kinds, string
 * templates and the wording of the error message.
 */
package debugger

import com.altatix.debugger.eval.Expr
import com.altatix.debugger.eval.Expr.Binary
import com.altatix.debugger.eval.Expr.Literal
import com.altatix.debugger.eval.Expr.Name
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExpressionEvaluatorTest {
    private fun kt(s: String) = ExpressionEvaluator.parse("kotlin", s)
    private fun java(s: String) = ExpressionEvaluator.parse("java", s)

    @Test
    fun kotlinExpressions() {
        // field access, precedence, safe call with arguments
        assertEquals(Expr.Member(Expr.This, "count"), kt("this.count"))
        // Multiplication binds tighter than addition, and the L suffix gives a Long literal while
        // 1 stays an Int.
        assertEquals(Binary("+", Literal(1), Binary("*", Name("a"), Literal(2L))), kt("1 + a * 2L"))
        assertEquals(Expr.Call(Name("list"), "get", listOf(Literal(0)), safe = true), kt("list?.get(0)"))
        // `==` is value equality in Kotlin, `===` identity; `<` a plain comparison
        assertEquals(Binary("==", Name("a"), Literal("x"), Expr.EqualsKind.EQUALS), kt("a == \"x\""))
        // Kotlin's `null` is an unnamed token in this grammar
        assertEquals(Binary("!=", Name("a"), Literal(null), Expr.EqualsKind.EQUALS), kt("a != null"))
        // Without an EqualsKind argument, as produced for ===, the node is the identity
        // comparison.
        assertEquals(Binary("==", Name("a"), Literal(null)), kt("a === null"))
        // 3000000000 is beyond Int range, so it becomes a Long without a suffix.
        assertEquals(Binary("<", Name("i"), Literal(3000000000L)), kt("i < 3000000000"))
        // string template: literal text, escapes, $name and ${expr} in order
        assertEquals(
            Expr.Template(listOf(Literal("n=\t"), Name("n"), Literal(" s="), Expr.Member(Name("s"), "length"))),
            kt("\"n=\\t\$n s=\${s.length}\""),
        )
        // !! applies to a before ?:, and -1 parses as unary minus on the literal 1.
        assertEquals(Expr.Elvis(Expr.NotNull(Name("a")), Expr.Unary("-", Literal(1))), kt("a!! ?: -1"))
    }

    @Test
    fun javaExpressions() {
        assertEquals(Expr.Member(Name("o"), "x"), java("o.x"))
        assertEquals(Binary("*", Binary("+", Name("a"), Literal(1)), Literal(0x10)), java("(a + 1) * 0x10"))
        assertEquals(Expr.Call(Name("s"), "charAt", listOf(Literal(0))), java("s.charAt(0)"))
        // Java's hex and binary int literals fill all 32 bits; Kotlin's stay Long
        assertEquals(Binary("==", Literal(-1), Literal(-2)), java("0xFFFFFFFF == 0b11111111111111111111111111111110"))
        // The same hex text in Kotlin keeps its unsigned value as a Long.
        assertEquals(Literal(0xFFFFFFFFL), kt("0xFFFFFFFF"))
        assertEquals(
            Expr.Conditional(Binary(">=", Name("n"), Literal(2.5)), Literal('\n'), Literal("a\"b")),
            java("n >= 2.5 ? '\\n' : \"a\\\"b\""),
        )
    }

    @Test
    fun refusals() {
        // syntax errors, inputs balanced only by accident, statements, unknown language, unsupported forms
        for ((lang, src) in listOf(
            "kotlin" to "a +", "kotlin" to "a) + (b", "java" to "a) + (b", "java" to "x = 1;",
            "kotlin" to "", "python" to "a", "kotlin" to "f(x = 1)", "kotlin" to "i++", "java" to "new Foo()",
        )) {
            // The third argument names the failing case in the assertion message.
            val e = assertThrows(DebugException::class.java, { ExpressionEvaluator.parse(lang, src) }, "$lang: $src")
            assertTrue(e.message.isNotBlank())
        }
        // The message quotes the source in backticks and names the language.
        assertEquals("`a +` could not be read as a Kotlin expression.",
            assertThrows(DebugException::class.java) { kt("a +") }.message)
    }
}
