package serial

import app.dispatch.DispatchRunnable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

// Runs its tasks one after another on the given executor.
class SerialExecutor(val executor: Executor) : Executor {
    val queue = ConcurrentLinkedQueue<Runnable>()
    val running = AtomicBoolean(false)

    override fun execute(task: Runnable) {
        queue.add(task)
        executor.execute(DispatchRunnable(this, 21))
    }
}
