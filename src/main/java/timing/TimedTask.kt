package timing

import nativecrash.NativeCrashHandler
import persistence.OptOutStore

// Runs an opt-state update on the handler's store at the time taken when it was queued.
class TimedTask(
    private val update: Function2<*, *, *>,
    private val handler: NativeCrashHandler,
    private val now: Long,
    private val onFailure: (Throwable) -> Unit,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        runCatching { (update as (OptOutStore, Long) -> Any?)(OptOutStore(handler.context), now) }.onFailure(onFailure)
    }
}
