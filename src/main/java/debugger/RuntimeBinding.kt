/*
 * Pairs a debug runtime with its command handler and exposes the runtime's name.
 */
package debugger

class RuntimeBinding(
    val runtime: DebugRuntime,
    val service: CommandHandler,
) {
    val runtimeName: String
        get() = runtime.runtime
}
