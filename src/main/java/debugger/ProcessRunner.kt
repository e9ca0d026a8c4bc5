package debugger

import com.altatix.process.ProcessSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Starts helper processes, such as a debug adapter. */
interface ProcessRunner {
    /** Starts [spec]; the process is ended when [scope] ends. */
    fun start(spec: ProcessSpec, scope: CoroutineScope): RunningProcess
}

/** A started process. */
interface RunningProcess {
    /** Its output, line by line (standard output, and error output when the spec joins them). */
    fun lines(): Flow<OutputLine>

    /** Ends the process and the processes it started. */
    fun terminate()
}

/** One line a process printed, without its line ending. */
class OutputLine(val text: String)

class ProcessRunnerImpl : ProcessRunner {
    override fun start(spec: ProcessSpec, scope: CoroutineScope): RunningProcess {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.redirectErrorStream)
        // Error output that is not joined goes where the app's own goes, so it can never fill a pipe.
        if (!spec.redirectErrorStream) builder.redirectError(ProcessBuilder.Redirect.INHERIT)
        val process = JvmRunningProcess(builder.start())
        scope.coroutineContext[Job]?.invokeOnCompletion { process.terminate() }
        return process
    }

    private class JvmRunningProcess(private val process: Process) : RunningProcess {
        override fun lines(): Flow<OutputLine> = flow {
            // The read blocks; when the process ends (terminate), the pipe ends and so does the flow.
            val reader = process.inputStream.bufferedReader()
            while (true) {
                val line = reader.readLine() ?: break
                emit(OutputLine(line))
            }
        }.flowOn(Dispatchers.IO)

        override fun terminate() {
            process.descendants().forEach { it.destroy() }
            process.destroy()
        }
    }
}
