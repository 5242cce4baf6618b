/*
 * Checks that each ExecutorProviderFactory entry picks the executor bound to its own qualifier,
 * and that dispatching runs the task through it. A scope without that key throws
 * NoSuchElementException.
 */
package executors

import app.executors.ExecutorProviderFactory
import components.ProviderKey
import components.ProviderScope
import dispatch.ExecutorDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import qualifiers.BackgroundExecutor
import qualifiers.BlockingExecutor
import qualifiers.LightweightExecutor
import qualifiers.UiExecutor
import java.util.concurrent.Executor

class ExecutorProviderFactoryTest {
    @Test
    fun eachKindRunsOnItsOwnExecutor() {
        val ran = ArrayList<String>()
        val qualifiers = listOf(BlockingExecutor::class.java, LightweightExecutor::class.java, BackgroundExecutor::class.java, UiExecutor::class.java)
        // Each fake executor records its qualifier, then runs the task, so ran shows which
        // executor took each task, in order.
        val scope = ProviderScope(qualifiers.associate { q -> ProviderKey(q, Executor::class.java) to Executor { ran.add(q.simpleName); it.run() } })
        with(ExecutorProviderFactory) {
            listOf(BLOCKING, LIGHTWEIGHT, BACKGROUND, UI).forEach { (it.provide(scope) as ExecutorDispatcher).dispatch { ran.add("task") } }
        }
        // Expected order: a qualifier name, then "task", for each of the four.
        assertEquals(qualifiers.flatMap { listOf(it.simpleName, "task") }, ran)
        assertThrows(NoSuchElementException::class.java) { ExecutorProviderFactory.UI.provide(ProviderScope(emptyMap())) }
    }
}
