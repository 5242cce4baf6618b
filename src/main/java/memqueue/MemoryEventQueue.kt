/*
 * Backs the queue with a plain list that EventQueue's synchronized add and flush guard. The two
 * Runnables wrap add and flush.
 */
package memqueue

import app.analytics.SdkConfig
import com.posthog.PostHogEvent
import events.EventBatch
import events.EventQueue
import network.HttpTransport
import records.QueuedEvent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Keeps events in memory until they are sent.
class MemoryEventQueue(
    config: SdkConfig,
    api: HttpTransport = HttpTransport(config),
    executor: ExecutorService = Executors.newSingleThreadExecutor(),
) : EventQueue(config, api, executor) {
    /**
     * Oldest first. In this code, store, peek and drop are called only from EventQueue's
     * synchronized methods.
     */
    val events = ArrayList<PostHogEvent>()

    override fun store(event: PostHogEvent) { events.add(event) }
    /**
     * take returns a new list, so the batch being sent does not change with later adds.
     */
    override fun peek(max: Int) = events.take(max)
    /**
     * Clears the first count events in place. For example, dropping 3 of 5 leaves the last 2.
     */
    override fun drop(count: Int) = events.subList(0, count).clear()
}

// Appends one event to the queue.
class MemoryQueueTask(val queue: MemoryEventQueue, val event: QueuedEvent, val kind: Int) : Runnable {
    override fun run() = queue.add(event)
}

// Sends one batch from the queue.
class MemoryQueueJob(val kind: Int, val queue: MemoryEventQueue, val batch: EventBatch) : Runnable {
    override fun run() = queue.flush(batch)
}
