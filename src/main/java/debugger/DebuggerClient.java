package debugger;

import com.altatix.client.response.BreakpointResponse;
import com.altatix.client.response.DebugDisassemblyResponse;
import com.altatix.client.response.DebugEvaluationResponse;
import com.altatix.client.response.DebugHistoryEntryResponse;
import com.altatix.client.response.DebugMemoryResponse;
import com.altatix.client.response.DebugPauseResponse;
import com.altatix.client.response.DebugProcessEntryResponse;
import com.altatix.client.response.DebugRecordingResponse;
import com.altatix.client.response.DebugSessionResponse;
import com.altatix.client.response.DebugTableResponse;
import com.altatix.client.response.DebugVariablesResponse;
import com.altatix.client.response.DebugWatchpointResponse;
import com.altatix.debugger.ExceptionBreaks;
import com.altatix.debugger.StepAction;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.StateFlow;

/**
 * A debugger transport: sessions, breakpoints, stepping, recordings and inspection.
 */
public interface DebuggerClient extends AutoCloseable {
  /**
   * StateFlow always holds a current list, so a new collector gets the latest sessions at once.
   * The breakpoint and recording streams below are plain flows with no stored value.
   */
  StateFlow<List<DebugSessionResponse>> observeSessions();

  Flow<List<BreakpointResponse>> observeBreakpoints();

  Flow<DebugRecordingResponse> observeRecordings();

  /**
   * Each method taking a Continuation follows the suspend convention: the returned Object is
   * either the result or the coroutine suspension marker, and the value arrives through
   * $completion.
   */
  Object listRecordings(Continuation<? super List<DebugRecordingResponse>> $completion);

  Object listHistory(Continuation<? super List<DebugHistoryEntryResponse>> $completion);

  Object startRecording(String id, Continuation<? super DebugRecordingResponse> $completion);

  Object stopRecording(Continuation<? super Unit> $completion);

  Object openSession(String configurationId, Continuation<? super DebugSessionResponse> $completion);

  Object listBreakpoints(Continuation<? super List<BreakpointResponse>> $completion);

  Object setBreakpoints(String file, List<Integer> lines, Continuation<? super List<BreakpointResponse>> $completion);

  /**
   * Only this call takes enabled as a boxed Boolean, so it may be null (kept as it is).
   * setWalkBreakpoint's hold is a primitive boolean.
   */
  Object setConditionalBreakpoint(String file, int line, String mode, String condition, Boolean enabled, Continuation<? super List<BreakpointResponse>> $completion);

  Object setPauseOnStart(boolean enabled, Continuation<? super Boolean> $completion);

  Object getExceptionBreaks(Continuation<? super ExceptionBreaks> $completion);

  Object setExceptionBreaks(ExceptionBreaks config, Continuation<? super ExceptionBreaks> $completion);

  Object setWalkBreakpoint(String file, int line, boolean hold, Continuation<? super List<BreakpointResponse>> $completion);

  Object detach(String runId, Continuation<? super List<DebugSessionResponse>> $completion);

  /**
   * A StateFlow like observeSessions. The step and run calls below also answer with a pause list
   * after acting.
   */
  StateFlow<List<DebugPauseResponse>> observePauses();

  Object evaluateExpression(String reference, String expression, Continuation<? super DebugEvaluationResponse> $completion);

  Object stepTo(String reference, StepAction action, Continuation<? super List<DebugPauseResponse>> $completion);

  Object runToLine(String reference, String file, int line, Continuation<? super List<DebugPauseResponse>> $completion);

  Object continueSession(String runId, Continuation<? super List<DebugPauseResponse>> $completion);

  Object pauseSession(String runId, Continuation<? super List<DebugPauseResponse>> $completion);

  Object readVariables(String reference, Continuation<? super DebugVariablesResponse> $completion);

  Object readFrameVariables(String reference, int offset, int limit, Continuation<? super DebugVariablesResponse> $completion);

  Object evaluateInFrame(String reference, String expression, Continuation<? super DebugEvaluationResponse> $completion);

  /** Table read; debuggers without one keep the unsupported default below. */
  default Object readTable(String reference, long row, int rows, int column, int columns, Continuation<? super DebugTableResponse> $completion) {
    return DebuggerClient.DefaultImpls.readTable(this, reference, row, rows, column, columns, $completion);
  }

  Object stepRecording(String id, StepAction action, Continuation<? super DebugRecordingResponse> $completion);

  /** Disassembly; debuggers without one keep the unsupported default below. */
  default Object disassemble(String reference, int instructions, Continuation<? super DebugDisassemblyResponse> $completion) {
    return DebuggerClient.DefaultImpls.disassemble(this, reference, instructions, $completion);
  }

  /** Raw byte read of target memory; engines without one keep the unsupported default below. */
  default Object readMemory(String reference, String address, int length, Continuation<? super DebugMemoryResponse> $completion) {
    return DebuggerClient.DefaultImpls.readMemory(this, reference, address, length, $completion);
  }

  /** The target's CPU registers; debuggers without one keep the unsupported default below. */
  default Object readRegisters(String reference, Continuation<? super DebugVariablesResponse> $completion) {
    return DebuggerClient.DefaultImpls.readRegisters(this, reference, $completion);
  }

  /** Hardware watchpoint; engines without one keep the unsupported default below. */
  default Object setWatchpoint(String reference, String address, String kind, Continuation<? super DebugWatchpointResponse> $completion) {
    return DebuggerClient.DefaultImpls.setWatchpoint(this, reference, address, kind, $completion);
  }

  /** Process enumeration; debuggers without one keep the empty default below. */
  default Object listProcesses(Continuation<? super List<DebugProcessEntryResponse>> $completion) {
    return DebuggerClient.DefaultImpls.listProcesses(this, $completion);
  }

  /**
   * Shared bodies for the default methods, each taking the client as self. The throwing ones throw
   * before $completion is ever used, so the failure reaches the caller directly rather than
   * through the continuation.
   */
  static class DefaultImpls {
    public static Object readTable(DebuggerClient self, String reference, long row,
        int rows, int column, int columns, Continuation<? super DebugTableResponse> $completion) {
      // Code 404 with a message marks the feature as absent. A client supports it only by
      // overriding the matching default method.
      throw new LaunchException(404, "This debugger reads no tables.");
    }

    public static Object disassemble(DebuggerClient self, String reference, int instructions,
        Continuation<? super DebugDisassemblyResponse> $completion) {
      throw new LaunchException(404, "This debugger does not expose disassembly.");
    }

    public static Object readMemory(DebuggerClient self, String reference, String address,
        int length, Continuation<? super DebugMemoryResponse> $completion) {
      throw new LaunchException(404, "This debugger does not expose memory inspection.");
    }

    public static Object readRegisters(DebuggerClient self, String reference,
        Continuation<? super DebugVariablesResponse> $completion) {
      throw new LaunchException(404, "This debugger does not expose CPU registers.");
    }

    public static Object setWatchpoint(DebuggerClient self, String reference, String address,
        String kind, Continuation<? super DebugWatchpointResponse> $completion) {
      throw new LaunchException(404, "This debugger does not support hardware watchpoints.");
    }

    public static Object listProcesses(DebuggerClient self,
        Continuation<? super List<DebugProcessEntryResponse>> $completion) {
      // Unlike the other defaults, this one succeeds with an empty list, so callers cannot tell
      // "no processes" from "not supported".
      return CollectionsKt.emptyList();
    }
  }
}
