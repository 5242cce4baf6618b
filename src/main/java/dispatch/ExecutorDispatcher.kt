package dispatch

import java.util.concurrent.Executor

// Dispatches work to the executor it wraps.
class ExecutorDispatcher(@JvmField val executor: Executor) {
    fun dispatch(task: Runnable) = executor.execute(task)
}
