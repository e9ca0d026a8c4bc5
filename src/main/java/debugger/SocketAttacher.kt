/*
 * Attaches to a JVM already listening for JDWP on a local port: handle runs the blocking attach
 * off the caller's thread, and attachSocket checks the port, fills in the socket connector's
 * arguments and wraps the VirtualMachine in a JvmDebugger.
 */
package debugger

import com.sun.jdi.Bootstrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** `attachSocket` — connect to an already-listening target over its JDWP socket. */
class SocketAttacher : CommandHandler {
  /**
   * runInterruptible lets cancelling the coroutine interrupt a thread stuck in connector.attach.
   */
  override suspend fun handle(
    input: String,
    context: DebugContext,
  ): DebugSession =
    runInterruptible(Dispatchers.IO) {
      attachSocket(input, context)
    }

  companion object {
    /** Attach to an already-listening JVM target over its socket. */
    private fun attachSocket(
      address: String,
      context: DebugContext,
    ): DebugSession {
      val port = address.toIntOrNull()
      // "5005" passes; "abc" or "70000" throw IllegalArgumentException before any connection is
      // tried.
      require(port != null && port in 1..65535) {
        "A JVM is attached at a port, not $address."
      }

      val connector =
        Bootstrap.virtualMachineManager()
          .attachingConnectors()
          .first { it.name() == "com.sun.jdi.SocketAttach" }
      val args = connector.defaultArguments()
      args.getValue("hostname").setValue("127.0.0.1")
      args.getValue("port").setValue(port.toString())
      // Ten seconds, in milliseconds; set only when this connector offers a timeout argument.
      args["timeout"]?.setValue("10000")
      return JvmDebugger(connector.attach(args), context)
    }
  }
}
