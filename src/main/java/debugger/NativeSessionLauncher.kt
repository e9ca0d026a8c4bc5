/*
 * Turns the socket path an adapter announced into a native DAP session. The blocking connect runs
 * on the IO dispatcher, so cancelling the coroutine interrupts it.
 */
package debugger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path

class NativeSessionLauncher : CommandHandler {
    override suspend fun handle(socketPath: String, context: DebugContext): DebugSession =
        runInterruptible(Dispatchers.IO) { createSession(context, socketPath) }

    private fun createSession(context: DebugContext, socketPath: String): DapSession {
        // A context without a request fails with 409 before any connection is attempted.
        val request = context.request ?: throw LaunchException(
            409, "A native debug session needs an executable runner."
        )
        val adapter = NativeDebugAdapter(request, context.workingDir)
        // The socket path is a filesystem path to the adapter's Unix socket.
        val connection = DapConnection.connectUnixSocket(Path.of(socketPath), adapter.adapter)
        return DapSession(connection, adapter, context)
    }
}
