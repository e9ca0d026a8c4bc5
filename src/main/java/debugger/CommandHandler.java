package debugger;

import kotlin.coroutines.Continuation;

/** One debugger command. */
public interface CommandHandler {
  /**
   * Handles one input line; the resulting DebugSession arrives through $completion.
   */
  Object handle(String line, DebugContext ctx, Continuation<? super DebugSession> $completion);
}
