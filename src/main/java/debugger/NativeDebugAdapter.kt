package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.ExceptionBreaks
import java.nio.file.Path

/**
 * Debugger-specific details for compiled C and C++ code, launched through lldb-dap.
 *
 * The executable is resolved against the working directory, and the exception filters
 * follow the C++ ABI (`cpp_throw` / `cpp_catch`).
 */
class NativeDebugAdapter(private val runConfiguration: RunConfigurationRequest, private val workingDir: Path) :
    DebugAdapter {
    private val language: String = "native"
    override val adapter: String = "lldb-dap"
    override val extensions: Set<String> = sourceExtensions

    override val request: String = "launch"

    override fun getLaunchArguments(): Map<String, Any?> = mapOf(
        "program" to workingDir.resolve(runConfiguration.launch.executable!!).normalize().toString(),
        "args" to runConfiguration.launch.args,
        "cwd" to workingDir.toString(),
        "env" to runConfiguration.env,
        "disableASLR" to false,
    )

    /**
     * Filters missing from [offered] are dropped, so the adapter never gets a name it did not
     * offer.
     */
    override fun filterExceptionBreaks(breaks: ExceptionBreaks, offered: Set<String>): List<String> = cppBreaks(breaks, offered)

    companion object {
        private val sourceExtensions: Set<String> = setOf(
            "c", "cc", "cpp", "cxx", "c++",
            "h", "hh", "hpp", "hxx", "h++",
            // Implementation fragments and templates included from other sources.
            "ipp", "tpp", "inl",
        )

        /**
         * Selects the C++ exception filters that are enabled by [breaks] and present in [offered].
         */
        fun cppBreaks(breaks: ExceptionBreaks, offered: Set<String>): List<String> = buildList {
            // cpp_throw serves both settings, since it fires at the throw, before anything is
            // known about a catch.
            if (breaks.uncaught || breaks.caught) {
                if ("cpp_throw" in offered) add("cpp_throw")
            }
            // cpp_catch is added only for caught exceptions.
            if (breaks.caught && "cpp_catch" in offered) add("cpp_catch")
        }
    }
}
