package debugger

import com.sun.jdi.VirtualMachine

/**
 * Everything one attached target needs, in one place.
 */
class VmContext(
  val vm: VirtualMachine,
  val debugContext: DebugContext,
  val resolver: SourcePathResolver,
  val formatter: ValueFormatter,
)
