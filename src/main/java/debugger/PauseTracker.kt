package debugger

import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs each attached session of [manager] until it ends and keeps the manager's pause list.
 */
internal class PauseTracker(private val manager: DebugSessionManager) {
    /**
     * Runs [session]'s loop; once the program or adapter has ended, the session is dropped from
     * the manager and its stops leave the pause list.
     */
    suspend fun follow(session: DebugSession) {
        try {
            session.run()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("Debugger: session ${session.id} ended: ${e::class.simpleName}: ${e.message}")
        } finally {
            manager.stopFiles.remove(session)
            manager.stopRuns.remove(session)
            refresh()
        }
    }

    /** Reads the stops of every attached session again. */
    fun refresh() {
        manager.pausesState.value = manager.stopFiles.keys.flatMap { it.getPauses() }
    }
}
