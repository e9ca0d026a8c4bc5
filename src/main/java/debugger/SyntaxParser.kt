package debugger

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTree
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterKotlin

/** Parses source text with tree-sitter; languages "kotlin", "java" and "bash". */
object SyntaxParser {
    private val kotlin by lazy { TreeSitterKotlin() }
    private val java by lazy { TreeSitterJava() }
    private val bash by lazy { TreeSitterBash() }

    fun parse(language: String, text: String): ParsedFile {
        val grammar: TSLanguage = when (language) {
            "kotlin" -> kotlin
            "java" -> java
            "bash" -> bash
            else -> throw IllegalArgumentException("No grammar for $language.")
        }
        // A parser holds parse state, so each call has its own; the grammars are shared.
        val parser = TSParser()
        parser.setLanguage(grammar)
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The reader hands tree-sitter the UTF-8 bytes from the offset it asks for, so node
        // offsets index [bytes].
        val tree = parser.parse(ByteArray(4096), null, { buffer, offset, _ ->
            val count = maxOf(0, minOf(buffer.size, bytes.size - offset))
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }, TSInputEncoding.TSInputEncodingUTF8)
        return ParsedFile(tree, bytes)
    }
}

/** A parsed text: its tree and the UTF-8 bytes the node offsets refer to. */
class ParsedFile(private val tree: TSTree, private val bytes: ByteArray) {
    fun root(): SyntaxNode = SyntaxNode(tree.rootNode)

    fun hasError(): Boolean = tree.rootNode.hasError()

    /** The source text a node spans. */
    fun textOf(node: SyntaxNode): String =
        String(bytes, node.startOffset(), node.endOffset() - node.startOffset(), Charsets.UTF_8)
}

/** One node of a [ParsedFile]'s tree. */
class SyntaxNode(private val node: TSNode) {
    fun type(): String = node.type

    val isNamed: Boolean get() = node.isNamed
    val isError: Boolean get() = node.isError
    val isExtra: Boolean get() = node.isExtra

    fun isMissing(): Boolean = node.isMissing

    fun startOffset(): Int = node.startByte

    fun endOffset(): Int = node.endByte

    /** All children, named and anonymous, in order. */
    fun children(): List<SyntaxNode> = (0 until node.childCount).map { SyntaxNode(node.getChild(it)) }

    /** The child in [field], or null. */
    fun child(field: String): SyntaxNode? =
        node.getChildByFieldName(field)?.takeUnless { it.isNull }?.let(::SyntaxNode)

    /** Every child in [field], in order. */
    fun childrenNamed(field: String): List<SyntaxNode> =
        (0 until node.childCount).filter { node.getFieldNameForChild(it) == field }.map { SyntaxNode(node.getChild(it)) }

    fun parent(): SyntaxNode? = node.parent?.takeUnless { it.isNull }?.let(::SyntaxNode)

    /** Every node below this one, depth first in source order. */
    fun descendants(): Sequence<SyntaxNode> = children().asSequence().flatMap { it.walk() }

    /** This node, then its descendants. */
    fun walk(): Sequence<SyntaxNode> = sequenceOf(this) + descendants()

    override fun equals(other: Any?): Boolean = other is SyntaxNode && TSNode.eq(node, other.node)

    override fun hashCode(): Int = node.startByte * 31 + node.endByte

    override fun toString(): String = node.toString()
}
