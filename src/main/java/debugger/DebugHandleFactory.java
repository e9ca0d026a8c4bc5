package debugger;

/** Creates script sources for the debug client. */
public interface DebugHandleFactory {
  /**
   * Builds one ScriptSource from arg, baseURL and displayPrefix.
   */
  ScriptSource create(String arg, String baseURL, String displayPrefix);
}
