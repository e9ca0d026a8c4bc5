package debugger;

import com.altatix.client.response.DebugRecordingResponse;

/**
 * Listener for a session's events: its stops changed, its breakpoints' states changed, a
 * recording was published.
 */
public interface RecordingListener {
  /**
   * Only the open hook is optional; it does nothing unless overridden.
   */
  default void notifyPausesChanged() {}

  void onRecordingUpdate(DebugRecordingResponse r);

  void notifyBreakpointsChanged();
}
