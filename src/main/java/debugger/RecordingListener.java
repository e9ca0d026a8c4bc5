package debugger;

import com.altatix.client.response.DebugRecordingResponse;

/**
 * Listener for recording events.
 */
public interface RecordingListener {
  /**
   * Only the open hook is optional; it does nothing unless overridden.
   */
  default void onRecordingOpened() {}

  void onRecordingUpdate(DebugRecordingResponse r);

  void onRecordingClosed();
}
