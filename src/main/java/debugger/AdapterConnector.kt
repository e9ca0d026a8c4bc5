/*
 * Turns a command string into a debug session by reading it as a TCP port on the local host and
 * wrapping that connection, together with an adapter built by the factory, in a DapSession.
 * `handle` runs the blocking connect on the IO dispatcher so the caller's coroutine is not
 * blocked. The companion presets choose between the Python and Go adapters.
 */
package debugger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class AdapterConnector(
    private val adapterFactory: (DebugContext) -> DebugAdapter
) : CommandHandler {

    override suspend fun handle(command: String, context: DebugContext): DebugSession {
        // runInterruptible means cancelling the calling coroutine interrupts the worker thread
        // that is running the connect.
        return runInterruptible(Dispatchers.IO) { attachToPort(context, command) }
    }

    private fun attachToPort(context: DebugContext, portText: String): DapSession {
        // The adapter is built before the port is checked so that its name can appear in the error
        // message.
        val adapterImpl = adapterFactory(context)
        val port = portText.toIntOrNull()
        // "5678" passes, while "0", "70000" or "abc" throw IllegalArgumentException.
        require(port != null && port in 1..65535) {
            "${adapterImpl.adapter} is attached at a port, not $portText."
        }
        val connection = DapConnection.connectTcp(port, adapterImpl.adapter)
        return DapSession(connection, adapterImpl, context)
    }

    companion object {
        fun forPython(): AdapterConnector = AdapterConnector(::createPythonAdapter)

        fun forGo(): AdapterConnector = AdapterConnector(::createGoAdapter)

        private fun createPythonAdapter(context: DebugContext): DebugAdapter = PythonDebugAdapter()

        private fun createGoAdapter(context: DebugContext): DebugAdapter {
            val launch = context.request?.launch
            // The Go workspace root is looked up only when there is a launch request that
            // LaunchCommands reports as runnable; otherwise the adapter gets null.
            val workspaceRoot = if (launch != null && LaunchCommands.isRunnable(launch)) {
                LaunchCommands.findWorkspaceRoot(context.workingDir)
            } else {
                null
            }
            return GoDebugAdapter(workspaceRoot)
        }
    }
}
