package debugger
import org.junit.jupiter.api.Test
class ScratchDumpTest {
    @Test fun dump() {
        for (s in listOf("go run my\\ dir", "go run a\\'b", "go run \"a b\"", "go run x'y z'", "go run -- -x=1 --y", "echo 'it'\\''s'", "go run . # c", "go run .; ls", "go run . &"))
            println(s + " -> " + BashCommandParser.parseArgs(s))
    }
}
