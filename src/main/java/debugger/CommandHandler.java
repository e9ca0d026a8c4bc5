package debugger;

import kotlin.coroutines.Continuation;

/** Connects to the address a run announced. */
public interface CommandHandler {
  /**
   * Attaches at address; the resulting DebugSession arrives through $completion.
   */
  Object handle(String address, DebugContext ctx, Continuation<? super DebugSession> $completion);
}
