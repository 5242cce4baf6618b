/*
 * Runs tasks in order on executor. Each task is wrapped so that, when it ends, the next queued
 * task is handed over.
 */
package workexec

import taskexec.TaskExecutor
import java.util.ArrayDeque
import java.util.concurrent.Executor

// Runs tasks one at a time, in order, on executor.
class SerialTaskExecutor(private val executor: Executor) : TaskExecutor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(task: Runnable) {
        // The finally moves on even if the task throws.
        tasks.add(Runnable { try { task.run() } finally { next() } })
        // Starts only when idle; otherwise the running wrapper calls next.
        if (active == null) next()
    }

    @Synchronized
    private fun next() {
        active = tasks.poll()
        active?.let(executor::execute)
    }
}
