/*
 * Builds small C, C++, Rust and Bazel programs in the temp folder and debugs them through the
 * example host with exec launch configurations. write and sh prepare sources and binaries, and sh
 * fails the test on a non-zero exit. start writes run-configurations.json into the chosen root and
 * creates the host. Each test then sets breakpoints, opens a run and takes stops with pause, and
 * waits with ended for programs that finish.
 */
package debugger

import com.altatix.client.response.DebugDisassemblyResponse
import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugMemoryResponse
import com.altatix.client.response.DebugSessionResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.client.response.DebugWatchpointResponse
import debugger.example.ExampleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** C, C++, Rust and Bazel programs under Debian's lldb-22 lldb-dap (PATH: see pom.xml's surefire). */
internal class NativeDebugTest : HostTest() {
    /**
     * trimIndent strips the raw strings' indentation; marker comments stay on their lines.
     */
    private fun write(path: String, text: String) =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text.trimIndent()) }

    private fun sh(vararg command: String, cwd: Path = dir) =
        assertEquals(0, ProcessBuilder(*command).directory(cwd.toFile()).inheritIO().start().waitFor())

    /**
     * Reads the file from disk and gives the 1-based line of the first match, or 0.
     */
    private fun line(file: String, marker: String) =
        Files.readAllLines(dir.resolve(file)).indexOfFirst { marker in it } + 1

    /**
     * The root may be a workspace below dir, while the host's data stays in dir/.data.
     */
    private fun start(configurations: String, root: Path = dir) {
        Files.writeString(root.resolve("run-configurations.json"), configurations)
        host = ExampleHost(root, dir.resolve(".data"))
    }

    @Test
    fun cAndCppProgramsRunUnderLldbDap() {
        // Eight rounds 200 ms apart; counter is written only after the loop, which the watchpoint
        // below relies on.
        write("app.c", """
            #include <stdio.h>
            #include <unistd.h>
            int counter = 0;
            int square(int x) { return x * x; }
            int main(void) {
                char text[] = "native";
                for (int i = 0; i < 8; i++) {
                    int s = square(i); // @add
                    printf("i=%d %s\n", i, text); // @print
                    fflush(stdout);
                    usleep(200000); // @sleep
                }
                counter = 42;
                return 0;
            }""")
        write("thrower.cpp", """
            #include <cstdio>
            #include <stdexcept>
            int risky(int n) { if (n == 1) throw std::runtime_error("one"); return n; }
            int main() {
                for (int n = 0; n < 3; n++) {
                    try { std::printf("%d\n", risky(n)); } catch (const std::exception &e) { std::printf("caught\n"); }
                }
            }""")
        Files.createDirectories(dir.resolve("build"))
        sh("gcc", "-g", "-O0", "-o", "build/app", "app.c")
        sh("g++", "-g", "-O0", "-o", "build/thrower", "thrower.cpp")
        start("""[{"id":"c","launch":{"mode":"exec","executable":"./build/app"}},
            {"id":"cpp","launch":{"mode":"exec","executable":"./build/thrower"}}]""")
        // The check after the run expects the program's printed lines in this buffer.
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            ask("lines app.c ${line("app.c", "@add")}")
            // The breakpoint stops only when i is 1.
            ask("condition app.c ${line("app.c", "@add")} i == 1")
            val run = (ask("open c") as DebugSessionResponse).runId
            var frame = pause().frames[0].id
            assertEquals("1", eval(frame, "i"))
            val locals = (ask("variables $frame") as DebugVariablesResponse).variables.associateBy { it.name }
            // Setting i to 2 is confirmed below: i + 10 gives 12.
            assertEquals("2", (ask("set ${locals["i"]!!.slot} 2") as DebugEvaluationResponse).result?.value)
            val memory = ask("memory $frame ${locals["text"]!!.memoryReference} 16") as DebugMemoryResponse
            // Six letters and the terminating NUL, which shows as a dot.
            assertEquals("native.", memory.rows[0].text.take(7))
            assertEquals("12", eval(frame, "i + 10"))
            // The step command gets the frame id with its last '~' part removed.
            ask("step ${frame.substringBeforeLast('~')} over")
            val stepped = pause()
            assertEquals(line("app.c", "@print"), stepped.frames[0].line)
            ask("run-to ${stepped.id} app.c ${line("app.c", "@sleep")}")
            assertEquals(line("app.c", "@sleep"), pause().frames[0].line)
            // Naming the file without lines clears its breakpoints, so the run can go on.
            ask("lines app.c")
            ask("continue $run")
            // The loop runs a while before the manual pause.
            Thread.sleep(300)
            ask("pause $run")
            val paused = pause()
            assertEquals("pause", paused.reason)
            frame = paused.frames[0].id
            assertTrue((ask("disassemble $frame 16") as DebugDisassemblyResponse).instructions.isNotEmpty())
            assertTrue((ask("registers $frame") as DebugVariablesResponse).variables.isNotEmpty())
            // counter is written once, after the loop, so the next stop is that write with the
            // value 42.
            assertTrue((ask("watch $frame &counter write") as DebugWatchpointResponse).verified)
            ask("continue $run")
            val watched = pause()
            assertEquals("breakpoint" to "42", watched.reason to eval(watched.frames[0].id, "counter"))
            ask("continue $run")
            ended(run)
            // i=7 is the last round's line, so the whole loop ran.
            assertTrue("i=7 native" in out.toString(), out.toString())

            // In "all" mode the throw at n == 1 stops. frames[0] is not risky itself, which is why
            // frames[1] is checked.
            ask("exceptions all")
            val cpp = (ask("open cpp") as DebugSessionResponse).runId
            val thrown = pause()
            assertEquals("exception" to "risky(int)", thrown.reason to thrown.frames[1].name)
            ask("continue $cpp")
            assertTrue(pause().message!!.startsWith("cpp_catch"))
            ask("continue $cpp")
            ended(cpp)
        } finally {
            // Restores the real stdout even when an assertion fails.
            System.setOut(stdout)
        }
    }

    @Test
    fun cargoRunIsAttachedAndPanicsStop() {
        write("Cargo.toml", """
            [package]
            name = "ticks"
            version = "0.1.0"
            edition = "2021"""")
        // 100 rounds of 100 ms, about 10 s, then indexing the empty vector panics.
        write("src/main.rs", """
            fn step(i: u32) -> u32 {
                i * 2 // @step
            }
            fn main() {
                let mut total = 0;
                for i in 0..100 {
                    total += step(i);
                    std::thread::sleep(std::time::Duration::from_millis(100));
                }
                let empty: Vec<u32> = Vec::new();
                println!("{}", empty[total as usize]);
            }""")
        // cargo builds the project offline and runs it; -q is part of the given launch.
        start("""[{"id":"rs","launch":{"mode":"exec","executable":"cargo","args":["run","-q","--offline"]}}]""")
        // Only uncaught exceptions stop, so the panic is the one exception stop.
        ask("exceptions uncaught")
        ask("lines src/main.rs ${line("src/main.rs", "@step")}")
        ask("open rs")
        val stop = pause()
        assertEquals("src/main.rs" to line("src/main.rs", "@step"), stop.frames[0].path to stop.frames[0].line)
        // The exact round is not fixed, only that i is a valid counter.
        assertTrue(eval(stop.frames[0].id, "i")!!.toInt() >= 0)
        // After clearing the line, the remaining rounds run, about 10 s, well within pause's 40 s,
        // before the panic stop.
        ask("lines src/main.rs")
        ask("step ${stop.id} resume")
        assertEquals("exception", pause().reason)
    }

    @Test
    fun bazelRunLaunchesTheBuiltProgramWithItsArguments() {
        // ws is the workspace; bin copies a bazel-out layout under dir/out.
        val ws = dir.resolve("ws")
        val bin = Files.createDirectories(dir.resolve("out/bazel-out/k8-fastbuild/bin/app"))
        write("ws/MODULE.bazel", "")
        write("ws/app/BUILD", """cc_binary(name = "hello", srcs = ["hello.cc"])""")
        write("ws/app/hello.cc", """
            #include <cstdio>
            int main(int argc, char **argv) {
                for (int i = 1; i < argc; i++) std::printf("arg %s\n", argv[i]); // @arg
            }""")
        // ws/bazel-bin points at the bin folder, so g++ below writes hello into it.
        Files.createSymbolicLink(ws.resolve("bazel-bin"), bin.parent)
        // -fdebug-prefix-map rewrites the workspace path to "." in the debug info, so frames are
        // expected to show app/hello.cc.
        sh("g++", "-g", "-fdebug-prefix-map=$ws=.", "-o", "bazel-bin/app/hello", "app/hello.cc", cwd = ws)
        // The workspace is the root here.
        start("""[{"id":"bz","launch":{"mode":"exec","executable":"bazel","args":["run","//app:hello","--","a","b"]}}]""", ws)
        ask("lines app/hello.cc ${line("ws/app/hello.cc", "@arg")}")
        val run = (ask("open bz") as DebugSessionResponse).runId
        val stop = pause()
        assertEquals("app/hello.cc", stop.frames[0].path)
        // argc counts the program plus "a" and "b".
        assertEquals("3", eval(stop.frames[0].id, "argc"))
        assertTrue(eval(stop.frames[0].id, "argv[2]")!!.endsWith("\"b\""))
        ask("lines app/hello.cc")
        ask("continue $run")
        ended(run)
    }
}
