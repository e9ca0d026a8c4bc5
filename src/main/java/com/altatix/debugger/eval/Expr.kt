package com.altatix.debugger.eval

/**
 * A small expression syntax tree.
 */
sealed interface Expr {

    /** A constant value: `null`, `Boolean`, `Int`, `Double`, `String`, etc. */
    data class Literal(val value: Any?) : Expr

    /** A reference by name. */
    data class Name(val name: String) : Expr

    /** `this`. */
    data object This : Expr

    /** Member access: `target.name` or `target?.name` when [safe] is true. */
    data class Member(val target: Expr, val name: String, val safe: Boolean = false) : Expr

    /**
     * Call: `target.name(args...)` / `target?.name(args...)`. A null [target] means
     * the call is unqualified.
     */
    data class Call(
        val target: Expr?,
        val name: String,
        val args: List<Expr>,
        val safe: Boolean = false,
    ) : Expr

    /** Indexed access: `target[index]`. */
    data class Index(val target: Expr, val index: Expr) : Expr

    /** Unary operator: `!x`, `-x`. Operators are kept as strings. */
    data class Unary(val operator: String, val operand: Expr) : Expr

    /**
     * Binary operator: `a + b`, `a == b`, `a && b`, etc. Operators are kept as strings;
     * [equals] tells which kind of equality applies.
     */
    data class Binary(
        val operator: String,
        val left: Expr,
        val right: Expr,
        val equals: EqualsKind = EqualsKind.IDENTITY,
    ) : Expr

    /** `x!!` — non-null assertion. */
    data class NotNull(val operand: Expr) : Expr

    /** `a ?: b` — Elvis operator. */
    data class Elvis(val left: Expr, val right: Expr) : Expr

    /** `cond ? a : b`. */
    data class Conditional(val condition: Expr, val then: Expr, val otherwise: Expr) : Expr

    /** String template: `"abc ${expr} def"`. */
    data class Template(val parts: List<Expr>) : Expr

    /**
     * Which kind of equality a Binary node carries. Binary defaults to IDENTITY, so a node built
     * without naming this field gets IDENTITY even when its operator is `==`. Code that builds
     * equality nodes must pass EQUALS explicitly wherever value equality is meant. Adding a
     * constant means updating every exhaustive `when` over this enum.
     */
    enum class EqualsKind { EQUALS, IDENTITY }
}
