/*
 * Supplies ExecutorDispatcher instances to a provider scope, with one factory for each executor
 * qualifier. Each provide call looks up the Executor bound under a ProviderKey that pairs the
 * qualifier class with Executor. It then wraps that executor in a new dispatcher. The four shared
 * companion instances fix which kind each one uses.
 */
package app.executors

import components.Provider
import components.ProviderKey
import components.ProviderScope
import dispatch.ExecutorDispatcher
import qualifiers.BackgroundExecutor
import qualifiers.BlockingExecutor
import qualifiers.LightweightExecutor
import qualifiers.UiExecutor
import java.util.concurrent.Executor

/**
 * Builds an [ExecutorDispatcher] over the executor registered under the
 * qualifier selected by [kind].
 */
class ExecutorProviderFactory(@JvmField val kind: Int) : Provider {
    /**
     * Kinds 0, 1 and 2 map to the blocking, lightweight and background executors. Every other
     * value, 3 included, falls through to the UI executor. A new dispatcher is built on each call,
     * and this method keeps nothing between calls.
     */
    override fun provide(scope: ProviderScope): Any = when (kind) {
        0 -> {
            // The cast throws ClassCastException if the scope's binding is not an Executor.
            val executor = scope.get(
                ProviderKey(BlockingExecutor::class.java, Executor::class.java),
            ) as Executor

            ExecutorDispatcher(executor)
        }
        1 -> {
            val executor = scope.get(
                ProviderKey(LightweightExecutor::class.java, Executor::class.java),
            ) as Executor

            ExecutorDispatcher(executor)
        }
        2 -> {
            val executor = scope.get(
                ProviderKey(BackgroundExecutor::class.java, Executor::class.java),
            ) as Executor

            ExecutorDispatcher(executor)
        }
        else -> {
            val executor = scope.get(
                ProviderKey(UiExecutor::class.java, Executor::class.java),
            ) as Executor

            ExecutorDispatcher(executor)
        }
    }

    companion object {
        /**
         * The shared instances spare callers from choosing kind numbers. UI uses 3, but any value
         * above 2 behaves the same.
         */
        @JvmField val BLOCKING = ExecutorProviderFactory(0)
        @JvmField val LIGHTWEIGHT = ExecutorProviderFactory(1)
        @JvmField val BACKGROUND = ExecutorProviderFactory(2)
        @JvmField val UI = ExecutorProviderFactory(3)
    }
}
