/*
 * Runs real JVM programs under the example host and checks the debugger through its text commands.
 * start either compiles PROGRAM with javac -g, piping its output through tee into out.txt, or runs
 * a compiled Kotlin target. It writes one run configuration, "main", and creates the host. Tests
 * set lines, conditions and exception modes before "open main". line turns markers such as @call
 * into line numbers, and pause takes the stops in order.
 */
package debugger

import com.altatix.client.response.BreakpointResponse
import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugSessionResponse
import com.altatix.client.response.DebugVariablesResponse
import debugger.example.ExampleHost
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** JVM programs debugged through the example host: the JDK's JDWP agent, attached with JDI. */
internal class JvmDebuggerTest : HostTest() {
    /**
     * Source text of the started program, read back from disk so line can find markers in it.
     */
    private lateinit var text: String
    /**
     * Relative to dir; frames are expected to report this same path, and breakpoint commands name
     * it.
     */
    private val file = "src/app/Main.java"

    /** Compiles [PROGRAM] (or runs the test build's Kotlin target) in [dir] and starts the host on it. */
    private fun start(kotlin: String? = null) {
        // For Kotlin, the given path is relative to the working directory and is reused relative
        // to dir.
        val source = dir.resolve(kotlin ?: file).also { Files.createDirectories(it.parent) }
        val command = if (kotlin != null) {
            // Path.of(kotlin) resolves against the process's working directory, so the real source
            // is copied into the temp folder for marker lookup and path matching.
            Files.copy(Path.of(kotlin), source)
            // The class path is built from the code-source locations of the compiled target class
            // and of kotlin.Unit, joined with ":".
            val cp = listOf(Class.forName("debugger.jvmtarget.KotlinTargetKt"), Unit::class.java)
                .joinToString(":") { Path.of(it.protectionDomain.codeSource.location.toURI()).toString() }
            "java -cp $cp debugger.jvmtarget.KotlinTargetKt"
        } else {
            Files.writeString(source, PROGRAM)
            // -g keeps local variable tables, which the tests need to list and set locals; a
            // non-zero javac exit fails the test.
            val javac = ProcessBuilder("javac", "-g", "-d", "out", file).directory(dir.toFile()).inheritIO().start()
            assertEquals(0, javac.waitFor())
            "java -cp out app.Main | tee out.txt"
        }
        text = Files.readString(source)
        // The command goes unescaped into the JSON. The -Dmark=kept option is checked later to
        // survive in the run.
        Files.writeString(dir.resolve("run-configurations.json"), """[{"id":"main","launch":{"mode":"shell","command":"$command"},
            "env":{"JAVA_TOOL_OPTIONS":"-Dmark=kept"}}]""")
        host = ExampleHost(dir, dir.resolve(".data"))
    }

    /**
     * Gives the 1-based number of the first line containing marker; a missing marker gives 0.
     */
    private fun line(marker: String) = text.lines().indexOfFirst { marker in it } + 1

    private fun vars(ref: String) = (ask("variables $ref") as DebugVariablesResponse).variables
    private fun page(ref: String, offset: Int, limit: Int) = ask("page $ref $offset $limit") as DebugVariablesResponse
    private fun value(command: String) = (ask(command) as DebugEvaluationResponse).let { it.result?.value ?: it.error }
    /**
     * slot comes from a variables listing; the reply is the new value or the error text.
     */
    private fun set(slot: String?, expr: String) = value("set $slot $expr")
    private fun pauses() = host.client.observePauses().value

    /**
     * ask returns Any?, so the list cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun recording(state: String) = until("a $state recording") {
        (ask("recordings") as List<DebugRecordingResponse>).firstOrNull { it.state == state }
    }

    @Test
    fun opensAndStopsAtBreakpointsConditionsAndExceptions() {
        start()
        // Both lines are set before the program opens.
        ask("lines $file ${line("@later")} ${line("@call")}")
        // The @call line stops only in round 3, so the unconditional @later line (first reached in
        // round 2) stops first.
        ask("condition $file ${line("@call")} round == 3")
        ask("open main")
        assertEquals("jvm", until("attached") { host.client.observeSessions().value.firstOrNull { it.state == "attached" } }.runtime)
        // Later is loaded at round 2, after the attach: its line is verified and stops the thread.
        assertEquals(Triple("Later.hello", file, line("@later")), pause().frames[0].let { Triple(it.name, it.path, it.line) })
        // Every breakpoint is expected verified by now, including the one in the later-loaded
        // class.
        assertTrue((ask("breakpoints") as List<*>).all { (it as BreakpointResponse).verified })
        // Disabling @later leaves the round 3 condition as the next stop.
        ask("enabled $file ${line("@later")} false")
        ask("continue run-1")
        assertEquals("3", eval(pause().frames[0].id, "round"))
        // Off, the line lets every round pass; on again, it stops.
        ask("condition $file ${line("@call")}")
        ask("off true")
        ask("continue run-1")
        // 600 ms spans several 150 ms rounds, so an empty pause list shows the unconditional line
        // was skipped.
        Thread.sleep(600)
        assertEquals(emptyList<DebugPauseResponse>(), pauses())
        ask("off false")
        assertEquals(line("@call"), pause().frames[0].line)
        // With the line disabled, only exceptions can stop the thread. The caught
        // IllegalStateException comes from odd rounds.
        ask("enabled $file ${line("@call")} false")
        ask("exceptions caught")
        ask("continue run-1")
        assertTrue(pause().message!!.startsWith("IllegalStateException: odd "))
        // Uncaught mode stops on the RuntimeException thrown in a new thread when round % 5 == 4.
        ask("exceptions uncaught")
        ask("continue run-1")
        val uncaught = pause()
        assertTrue(uncaught.message!!.startsWith("RuntimeException: boom "))
        assertTrue(uncaught.threadName != "main")
    }

    @Test
    fun inspectsEvaluatesSetsAndSteps() {
        start()
        ask("lines $file ${line("@call")}")
        // At round 6, local is 12 and count is still 5.
        ask("condition $file ${line("@call")} round == 6")
        ask("open main")
        val stop = pause()
        assertEquals(listOf("Main.work" to file, "Main.main" to file), stop.frames.map { it.name to it.path })
        val frame = stop.frames[0].id
        val locals = vars(frame)
        // total is declared on the @call line itself, so it is not yet among the locals; locals[2]
        // is this.
        assertEquals(listOf("local", "round", "this"), locals.map { it.name })
        val fields = vars(locals[2].objectId!!).associateBy { it.name }
        // JAVA_TOOL_OPTIONS of the configuration kept beside the agent
        assertEquals("\"kept\"", fields.getValue("mark").value)
        // A List, a Map and an array page by page
        val items = page(fields.getValue("items").objectId!!, 4, 10)
        // items.add runs after @call, so at round 6 the list holds i0 to i5. Offset 4 with limit
        // 10 yields the two last entries out of 6.
        assertEquals(listOf("[4]" to "\"i4\"", "[5]" to "\"i5\"") to 6, items.variables.map { it.name to it.value } to items.totalCount)
        val scores = page(fields.getValue("scores").objectId!!, 0, 2)
        // scores holds k0 to k5 by the same order, and entries are named by their quoted keys.
        assertEquals(listOf(true, true) to 6, scores.variables.map { it.name.startsWith("\"k") } to scores.totalCount)
        val numbers = fields.getValue("numbers").objectId!!
        // numbers[i] is i*i. From offset 20 only 5 of the 25 slots remain: 400 to 576.
        assertEquals(listOf("400", "441", "484", "529", "576"), page(numbers, 20, 10).variables.map { it.value })
        // An offset past the end gives no rows but still reports the total.
        assertEquals(0 to 25, page(numbers, 30, 10).let { it.variables.size to it.totalCount })
        // Worked: 5*3+12 = 27, items.size() is 6, and 12 > 6 is true.
        assertEquals(listOf("5", "27", "6", "true", "\"i0\""),
            listOf("count", "count * 3 + local", "items.size()", "local > round", "items.get(0)").map { eval(frame, it) })
        // local becomes 42 and count becomes 7, so local + count reads 49.
        assertEquals("42", set(locals[0].slot, "40 + 2"))
        assertEquals("7", set(fields.getValue("count").slot, "7"))
        assertEquals("49", eval(frame, "local + count"))
        // A string given to an int field is refused with an error message.
        assertTrue(set(fields.getValue("count").slot, "\"x\"")!!.endsWith("int is needed."))
        // into add, out again, over to the next line, then run to a line in Later
        ask("step ${stop.id} into")
        assertEquals("Main.add" to line("@add"), pause().frames[0].let { it.name to it.line })
        // seen.last() is the id of the stop pause just returned.
        ask("step ${seen.last()} out")
        assertEquals(line("@call"), pause().frames[0].line)
        ask("step ${seen.last()} over")
        assertEquals(line("@call") + 1, pause().frames[0].line)
        // Round 6 is at least 2, so this round calls Later.hello and the run-to line is reached.
        ask("run-to ${seen.last()} $file ${line("@later")}")
        assertEquals("Later.hello" to line("@later"), pause().frames[0].let { it.name to it.line })
        ask("continue run-1")
        // takeIf turns false into null, so this waits until no stop is left.
        until("running") { pauses().isEmpty().takeIf { it } }
        ask("pause run-1")
        // Several threads may report stops; the one on main is chosen.
        assertEquals("pause", until("main paused") { pauses().firstOrNull { it.threadName == "main" } }.reason)
    }

    @Test
    fun walkRecordsTheCallAndAHeldWalkSteps() {
        start()
        // The walk starts at @start in round 1: local is 2, add(2, 5) runs, and the odd round
        // throws and catches.
        ask("walk $file ${line("@start")}")
        ask("condition $file ${line("@start")} round == 1")
        ask("open main")
        val stops = recording("recorded").stops
        val returned = stops.single { it.kind == "return" && it.function == "Main.add" }
        // add returns 2 + 5 = 7 on the line after @add.
        assertEquals("7" to line("@add") + 1, returned.returnValue to returned.line)
        assertEquals("IllegalStateException: odd 1", stops.single { it.kind == "exception" }.exception)
        // The first stop has nothing earlier to compare its values with.
        assertTrue(stops.first().valueChanges.none { it.changed })
        // The line after the catch shows local's new value, marked as changed.
        val local = stops.first { it.kind == "line" && it.valueChanges.any { v -> v.name == "local" && v.value == "-1" } }
            .valueChanges.single { it.name == "local" }
        assertTrue(local.changed)
        // Disabling the first walk's line leaves only the held walk to act.
        ask("enabled $file ${line("@start")} false")
        // A held walk records the @put line and keeps the thread stopped.
        ask("walk $file ${line("@put")} hold")
        val held = recording("held")
        assertEquals(listOf(line("@put")), held.stops.map { it.line })
        // The held thread stays stopped: no more rounds are printed.
        val out = Files.readString(dir.resolve("out.txt")).also { Thread.sleep(500) }
        assertEquals(out, Files.readString(dir.resolve("out.txt")))
        // Stepping over the held recording adds a stop at the next line.
        val stepped = ask("step-recording ${held.id} over") as DebugRecordingResponse
        assertEquals(line("@put") + 1, stepped.stops.last().line)
        assertEquals("released", (ask("step-recording ${held.id} resume") as DebugRecordingResponse).state)
    }

    @Test
    fun detachLetsTheProgramRunOn() {
        start()
        ask("lines $file ${line("@call")}")
        ask("open main")
        pause()
        // detach answers with the sessions of the run, here one, now detached.
        assertEquals("detached", ((ask("detach run-1") as List<*>).single() as DebugSessionResponse).state)
        // Every round passes the breakpoint line now.
        until("rounds after the detach") { Files.readString(dir.resolve("out.txt")).contains("round 5").takeIf { it } }
        assertEquals(emptyList<DebugPauseResponse>(), pauses())
    }

    @Test
    fun evaluatesAKotlinTemplateInAKotlinFrame() {
        // Relative both to the project directory and, after the copy, to dir.
        val kotlin = "src/test/java/debugger/jvmtarget/KotlinTarget.kt"
        start(kotlin)
        ask("lines $kotlin ${line("// stop")}")
        ask("open main")
        val frame = pause().frames[0]
        assertEquals(Triple("KotlinTargetKt.greet", kotlin, line("// stop")), Triple(frame.name, frame.path, frame.line))
        // The expected "kt:1/1" requires who to be kt, next 1 and n 0 at this stop.
        assertEquals("\"kt:1/1\"", eval(frame.id, "\"\$who:\$next/\${n + 1}\""))
        assertEquals("true", eval(frame.id, "who == \"kt\" && next > n"))
    }

    @Test
    fun formatsJdkCollectionsAndEvaluatesAndCoercesByJavaRules() {
        start()
        // @shapes is the last line of shapes(), so every other local already holds its value.
        ask("lines $file ${line("@shapes")}")
        ask("open main")
        val frame = pause().frames[0].id
        val locals = vars(frame).associateBy { it.name }
        // Collections show their class and size; five elements show the first three and "+2 more".
        assertEquals(mapOf(
            "listN" to "ImmutableCollections.ListN(3) [1, 2, 3]", "list12" to "ImmutableCollections.List12(1) [4]",
            "five" to "ArrayList(5) [1, 2, 3, +2 more]", "set" to "HashSet(1) [7]",
            "map1" to "ImmutableCollections.Map1(1) {\"k\"=1}", "tree" to "TreeMap(2) {\"a\"=1, \"b\"=2}",
            "linked" to "LinkedHashMap(2) {\"z\"=26, \"y\"=25}", "conc" to "ConcurrentHashMap(1) {\"c\"=3}",
            "none" to "Optional.empty", "money" to "123.45", "state" to "NEW", "text" to "\"a\\n\\\"q\\\"\"",
            "nulls" to "ImmutableCollections.ListN(3) [1, null, 2]",
        ), locals.filterKeys { it !in setOf("boxed", "big", "ratio", "c", "x", "busy", "sb") }.mapValues { it.value.value })
        // A map counted in counter cells, as under contention
        assertTrue(locals.getValue("busy").value!!.startsWith("ConcurrentHashMap(80000) {"), locals.getValue("busy").value)
        // int division, double and long promotion, string concatenation, boxed equality
        // the receiver is evaluated before the arguments
        assertEquals(listOf("2", "2.5", "12", "Division by zero.", "\"a1z\"", "true", "8", "`<` compares numbers or strings.", "\"a1\""),
            listOf("5 / 2", "5.0 / 2", "big + 2", "7 % 0", "\"a\" + 1 + c", "boxed == 7", "tree.get(\"a\") + boxed", "1 < \"a\"",
                "sb.append(\"a\").append(sb.length()).toString()")
                .map { eval(frame, it) })
        // a value given to a variable takes the variable's type
        assertEquals(listOf("3.0", "A double cannot be null.", "2", "5"),
            listOf("ratio" to "3", "ratio" to "null", "big" to "2.9", "boxed" to "5").map { (n, e) -> set(locals.getValue(n).slot, e) })
        // An int given to a String variable is refused.
        assertTrue(set(locals.getValue("text").slot, "5")!!.startsWith("That value is not of the variable's type"))
    }

    private companion object {
        /**
         * main fills BUSY, sleeps 2 s, then calls work and shapes in endless rounds 150 ms apart.
         * The // @ markers name the lines the tests find with line.
         */
        val PROGRAM = """
package app;
import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
public class Main {
  int count = 5;
  String mark = System.getProperty("mark");
  List<String> items = new ArrayList<>();
  Map<String, Integer> scores = new HashMap<>();
  int[] numbers = new int[25];
  int add(int a, int b) {
    int sum = a + b; // @add
    return sum;
  }
  void work(int round) {
    int local = round * 2; // @start
    int total = add(local, count); // @call
    items.add("i" + round);
    scores.put("k" + round, total); // @put
    if (round % 2 == 1) {
      try { throw new IllegalStateException("odd " + round); } catch (IllegalStateException e) { local = -1; }
    }
    if (round >= 2) Later.hello(round);
    if (round % 5 == 4) new Thread(() -> { throw new RuntimeException("boom " + round); }).start();
  }
  static void shapes() {
    List<Integer> listN = List.of(1, 2, 3), list12 = List.of(4), five = new ArrayList<>(List.of(1, 2, 3, 4, 5));
    Set<Integer> set = new HashSet<>(List.of(7));
      Map<String, Integer> map1 = Map.of("k", 1), tree = new TreeMap<>(Map.of("b", 2, "a", 1));
    Map<String, Integer> linked = new LinkedHashMap<>(), conc = new ConcurrentHashMap<>(Map.of("c", 3));
    linked.put("z", 26); linked.put("y", 25);
    Optional<String> none = Optional.empty();
    BigDecimal money = new BigDecimal("123.45");
    Thread.State state = Thread.State.NEW;
    Integer boxed = 7; long big = 10L; double ratio = 1.5; char c = 'z'; String text = "a\n\"q\"";
    List<Integer> nulls = java.util.stream.Stream.of(1, null, 2).toList();
    Map<Integer, Integer> busy = BUSY; StringBuilder sb = new StringBuilder();
    int x = 0; // @shapes
  }
  static final Map<Integer, Integer> BUSY = new ConcurrentHashMap<>();
  public static void main(String[] args) throws Exception {
    Thread[] putters = new Thread[4];
    for (int t = 0; t < 4; t++) {
      int from = t * 20000;
      (putters[t] = new Thread(() -> { for (int k = from; k < from + 20000; k++) BUSY.put(k, k); })).start();
    }
    for (Thread t : putters) t.join();
    Thread.sleep(2000);
    Main m = new Main();
    for (int i = 0; i < 25; i++) m.numbers[i] = i * i;
    for (int round = 0; ; round++) { m.work(round); shapes(); System.out.println("round " + round); Thread.sleep(150); }
  }
}
class Later {
  static int hello(int round) {
    String text = "hello " + round; // @later
    return text.length();
  }
}
""".trimIndent()
    }
}
