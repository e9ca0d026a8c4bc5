/*
 * Tests that BashCommandParser splits a one-line shell command into literal words. It returns null
 * for anything the shell would have to expand, redirect or chain. quoteArgs turns words back into
 * one string, quoting only the words that need it.
 */
package debugger

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BashCommandParserTest {
    @Test
    fun splitsPlainCommand() {
        assertEquals(listOf("go", "run", "-tags", "a b", "main.go", "--", "42"),
            BashCommandParser.parseArgs("go run -tags 'a b'  main.go -- 42"))
        // backslash escapes resolve as the shell would
        assertEquals(listOf("ls", "my dir", "a'b"), BashCommandParser.parseArgs("ls my\\ dir a\\'b"))
    }

    @Test
    fun refusesWhatIsNotOneLiteralCommand() {
        // Each command needs a pipe, redirect, variable assignment, expansion, command
        // substitution, chaining or a closing quote, so none is a single literal command.
        for (cmd in listOf(
            "go run . | tee log", "go run . > out", "A=1 go run .", "go run \$PKG", "go run \"\$x\"",
            "go run \"a b\"", "go build && ./app", "go run \$(pwd)", "\$GO run .", "go run 'unterminated",
        )) assertNull(BashCommandParser.parseArgs(cmd), cmd)
    }

    @Test
    fun quotesOnlyWhatNeedsIt() {
        val args = listOf("dlv", "it's", "", "a b", "x=1,y")
        // The quote in it's is closed, escaped and reopened, the empty word becomes '', and a b is
        // quoted for its space, while x=1,y stays bare.
        assertEquals("dlv 'it'\\''s' '' 'a b' x=1,y", BashCommandParser.quoteArgs(args))
    }
}
