/*
 * Gives the end-to-end debugger tests a shared harness. Each test builds an ExampleHost on a JUnit
 * temp folder and sends it text commands through ask. It polls the client's observed pauses and
 * sessions against a 40-second deadline. pause records each returned stop id in seen, so repeated
 * calls hand back new stops in order. close shuts the host after every test that started one.
 */
package debugger

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugPauseResponse
import debugger.example.ExampleHost
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** What the end-to-end tests share: the example host on a temp folder, asked one command at a time. */
internal abstract class HostTest {
    /**
     * JUnit injects a fresh folder for each test; subclasses write their programs and run
     * configurations here.
     */
    @TempDir lateinit var dir: Path
    protected lateinit var host: ExampleHost
    /**
     * Ids of stops already returned by pause; tests read seen.last() as the id of the latest stop.
     */
    protected val seen = mutableSetOf<String>()

    @AfterEach fun close() {
        // A test that fails before starting leaves host uninitialized, and reading it then would
        // throw.
        if (::host.isInitialized) host.close()
    }

    /**
     * runBlocking makes the suspending answer synchronous; the result's type depends on the
     * command, so callers cast it.
     */
    protected fun ask(command: String): Any? = runBlocking { host.answer(command) }

    /**
     * Calls get every 50 ms until it returns non-null. The deadline is 40_000_000_000 ns, which is
     * 40 s. get runs once more before check throws an IllegalStateException naming what.
     */
    protected fun <T : Any> until(what: String, get: () -> T?): T {
        val end = System.nanoTime() + 40_000_000_000
        while (true) {
            get()?.let { return it }
            check(System.nanoTime() < end) { "waited 40 s for $what" }
            Thread.sleep(50)
        }
    }

    /** The next stop not seen before. */
    protected fun pause(): DebugPauseResponse =
        until("a stop") { host.client.observePauses().value.firstOrNull { it.id !in seen } }.also { seen += it.id }

    /**
     * Gives the evaluated value text, or the error text when there is no result.
     */
    protected fun eval(ref: String, expr: String) =
        (ask("evaluate $ref $expr") as DebugEvaluationResponse).let { it.result?.value ?: it.error }

    /**
     * Waits for the session of this run id to reach state "ended" and returns it.
     */
    protected fun ended(run: String) = until("$run to end") {
        host.client.observeSessions().value.firstOrNull { it.runId == run && it.state == "ended" }
    }
}
