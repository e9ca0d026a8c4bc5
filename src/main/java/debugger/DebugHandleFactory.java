package debugger;

/** Creates script sources for the debug client. */
public interface DebugHandleFactory {
  /**
   * Builds one ScriptSource from a script's id, URL and source map URL.
   */
  ScriptSource create(String scriptId, String url, String sourceMapUrl);
}
