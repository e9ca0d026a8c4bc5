/*
 * Tests the launch rewriting pieces without running a debugger. NativeRuntime, RustLaunchAdapter
 * and BazelRuntime each turn a run configuration into a SwitchPlan and parse the line their launch
 * prints into an Attach announcement. A launch left as it is gets SwitchPlan.NONE. The other tests
 * cover the Bazel launch file and its lldb-dap arguments, runfiles paths mapped back through
 * LaunchCommands and DebugContext, and MemoryFormatter's rows.
 */
package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.debugger.DebugLimits
import com.altatix.debugger.bazel.BazelLaunch
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules the native, Rust and Bazel launches rest on. */
class NativeLaunchRulesTest {
    @TempDir lateinit var dir: Path

    private fun exec(executable: String, vararg args: String) =
        RunConfigurationRequest("r", "", RunLaunch(mode = "exec", executable = executable, args = args.toList()))

    /**
     * Writes the bytes and sets or clears the executable bit as asked.
     */
    private fun file(path: String, bytes: ByteArray, executable: Boolean = true) = dir.resolve(path).also {
        Files.createDirectories(it.parent)
        Files.write(it, bytes)
        it.toFile().setExecutable(executable)
    }

    @Test
    fun onlyNativeExecutablesInsideTheRootRunUnderLldbDap() {
        val root = Files.createDirectories(dir.resolve("root"))
        // Starts with the ELF magic number, which marks these files as native executables.
        val elf = byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1)
        file("root/build/app", elf)
        file("root/build/script", "#!/bin/sh\n".toByteArray())
        file("root/build/plain", elf, executable = false)
        file("outside/app", elf)
        // A link inside the root that leads to a file outside it.
        Files.createSymbolicLink(root.resolve("link"), dir.resolve("outside/app"))
        // The lambda supplies the lldb-dap location; a lambda giving null stands for a missing
        // install.
        val runtime = NativeRuntime { Path.of("/opt/lldb-dap") }
        fun plan(request: RunConfigurationRequest) = runtime.createSwitchPlan(request, emptyMap(), root, root)

        val native = plan(exec("./build/app", "x"))
        // A socket path made a folder with files in it goes with the rest on close.
        Files.writeString(Files.createDirectories(native.socket!!.path()).resolve("f"), "x")
        val socket = native.socket!!.path().toString().also { native.socket!!.close() }
        assertTrue(Files.notExists(Path.of(socket).parent))
        // The launch becomes lldb-dap accepting a connection on the plan's socket.
        assertEquals(listOf("/opt/lldb-dap", "--connection", "accept://$socket"), listOf(native.launch!!.executable) + native.launch!!.args)
        assertEquals(Announcement.Attach(socket), runtime.parseAnnouncement("Listening for: unix-connect://$socket\r\n"))
        // Scripts, non-executables, bare names, shell launches and links leaving the root keep their launch.
        for (request in listOf(exec("./build/script"), exec("./build/plain"), exec("app"), exec("./link"),
            RunConfigurationRequest("r", "", RunLaunch(mode = "shell", executable = "./build/app", command = "./build/app")))) {
            assertSame(SwitchPlan.NONE, plan(request), request.launch.toString())
        }
        // Without lldb-dap the plan says how to get it.
        val missing = NativeRuntime { null }.createSwitchPlan(exec("./build/app"), emptyMap(), root, root).also { it.socket?.close() }
        assertTrue(missing.error!!.contains("lldb-dap"))
    }

    @Test
    fun cargoRunDropsQuietAndAttachesToTheRunningLine() {
        val rust = RustLaunchAdapter()
        // -q and --quiet before "--" are dropped, and the "-q" after "--" stays as a program
        // argument.
        val plan = rust.createSwitchPlan(exec("/usr/bin/cargo", "run", "-q", "--release", "--quiet", "--", "-q"), emptyMap())
        assertEquals(listOf("run", "--release", "--", "-q"), plan.launch!!.args)
        // A run with nothing to drop, or a build, keeps its launch.
        assertSame(SwitchPlan.NONE, rust.createSwitchPlan(exec("cargo", "run", "--", "-q"), emptyMap()))
        assertSame(SwitchPlan.NONE, rust.createSwitchPlan(exec("cargo", "build", "-q"), emptyMap()))
        // The command between the backticks of cargo's Running line is the attach target.
        assertEquals(Announcement.Attach("target/debug/app a b"), rust.parseAnnouncement("     Running `target/debug/app a b`"))
        assertNull(rust.parseAnnouncement("   Compiling app v0.1.0"))
    }

    @Test
    fun bazelRunGetsTheWrapperAndItsLaunchFileIsRead() {
        // The arguments split at "--"; a build command gives null.
        assertEquals(listOf("bazel", "--batch", "run", "//a") to listOf("--", "x"),
            LaunchCommands.splitRunArgs(listOf("bazel", "--batch", "run", "//a", "--", "x")))
        assertNull(LaunchCommands.splitRunArgs(listOf("/usr/bin/bazelisk", "build", "//a")))

        // Bazel files go under dir, and no lldb-dap is found.
        val bazel = BazelRuntime(dir) { null }
        val shell = bazel.createSwitchPlan(RunConfigurationRequest("r", "", RunLaunch(mode = "shell", command = "bazel run //app:hello -- 'a b'")), emptyMap())
        // The plan made a folder in dir holding the run-under wrapper.
        val wrapper = Files.list(dir).findFirst().get().resolve("run-under")
        assertTrue(Files.isExecutable(wrapper))
        // --run_under goes right after run, and the quoted 'a b' stays one argument.
        assertEquals(listOf("bazel", "run", "--run_under=$wrapper", "//app:hello", "--", "a b"), BashCommandParser.parseArgs(shell.launch!!.command!!))
        assertSame(SwitchPlan.NONE, bazel.createSwitchPlan(exec("bazel", "test", "//a"), emptyMap()))
        // The path after the announcement prefix is the attach target.
        assertEquals(Announcement.Attach("/tmp/wtfc-bazel-1"), bazel.parseAnnouncement("wtfcode debugger: bazel launch at /tmp/wtfc-bazel-1"))

        // The wrapper's launch file: NUL-terminated cwd, workspace, program, arguments; read once.
        val announced = dir.resolve("run")
        file("run.launch", "/w/r\u0000\u0000/w/app\u0000-v\u0000\u0000".toByteArray())
        // An empty workspace field becomes null, while an empty final argument is kept.
        assertEquals(BazelLaunch("/w/r", null, "/w/app", listOf("-v", "")), BazelLaunch.readLaunchFile(announced))
        assertNull(BazelLaunch.readLaunchFile(announced))
        file("run.launch", "/w/r\u0000/w\u0000app".toByteArray())
        // A last field with no NUL terminator gives null.
        assertNull(BazelLaunch.readLaunchFile(announced))
        val args = LldbDapConfig(BazelLaunch("/r", "/w \"x\"", "/w/app", listOf("a"))).getLaunchArguments()
        // The workspace path's space and quotes are escaped inside the source-map setting that
        // maps "." to it.
        assertEquals(listOf("settings set target.source-map . \"/w \\\"x\\\"\""), args["initCommands"])
    }

    @Test
    fun runfilesPathsMapBackToTheWorkspace() {
        val ws = Files.createDirectories(dir.resolve("ws"))
        // MODULE.bazel marks ws as the workspace; hello.cc exists, but gone.cc does not.
        file("ws/MODULE.bazel", ByteArray(0))
        file("ws/app/hello.cc", ByteArray(0))
        val out = "/cache/execroot/_main/bazel-out/k8-fastbuild/bin"
        // Both the runfiles copy after _main and the plain bin path lead back to ws/app/hello.cc.
        assertEquals(ws.resolve("app/hello.cc"), LaunchCommands.findRunfile(Path.of("$out/app/hello.runfiles/_main/app/hello.cc"), ws))
        assertEquals(ws.resolve("app/hello.cc"), LaunchCommands.findRunfile(Path.of("$out/app/hello.cc"), ws))
        assertNull(LaunchCommands.findRunfile(Path.of("$out/app/gone.cc"), ws))

        // Builds a context with no-op callbacks; only the launch differs between calls.
        fun context(launch: RunLaunch) = DebugContext("run-1", SourceFileIndex(ws, emptyList()), SymbolResolver.EMPTY,
            object : RecordingListener {
                override fun onRecordingUpdate(r: DebugRecordingResponse) {}
                override fun notifyBreakpointsChanged() {}
            }, DebugLimits(), { 0 }, ws, ws, RunConfigurationRequest("r", "", launch), { _, _ -> }, { })
        val bazelRun = context(RunLaunch(mode = "shell", command = "bazel run //app:hello"))
        assertEquals("app/hello.cc", bazelRun.relativeToRoot("$out/app/hello.runfiles/_main/app/hello.cc"))
        // The mapping applies to a bazel run launch; a plain ./hello gives null.
        assertNull(context(RunLaunch(mode = "shell", command = "./hello")).relativeToRoot("$out/app/hello.cc"))
    }

    @Test
    fun memoryIsShownInRowsOfSixteen() {
        // 20 bytes count up from 0x3e, and the first is replaced with 0xff.
        val memory = MemoryFormatter.formatMemory("0xffff800000000010", java.util.Base64.getEncoder().encodeToString(ByteArray(20) { (it + 0x3e).toByte() }.also { it[0] = -1 }), 3)
        // Rows hold 16 bytes, so the second row starts 16 bytes on.
        assertEquals(listOf("0xffff800000000010", "0xffff800000000020"), memory.rows.map { it.address })
        assertEquals("ff 3f 40", memory.rows[0].hex.take(8))
        // 0xff shows as a dot; bytes 1 to 15 run from 0x3f '?' to 0x4d 'M'.
        assertEquals(".?@ABCDEFGHIJKLM", memory.rows[0].text)
        // Bytes 16 to 19 are 0x4e to 0x51, that is 78 to 81.
        assertEquals(listOf(78, 79, 80, 81), memory.rows[1].bytes)
        // An address that is not a number is kept as it is for the single row.
        assertEquals(listOf("&p"), MemoryFormatter.formatMemory("&p", "AAE=", 0).rows.map { it.address })
    }
}
