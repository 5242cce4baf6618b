package events

import app.analytics.SdkConfig
import com.posthog.PostHogEvent
import network.HttpTransport
import records.QueuedEvent
import java.util.concurrent.ExecutorService

// One batch to send: at most maxSize events, or the config's maxBatchSize.
class EventBatch(val maxSize: Int? = null)

// Asks a queue to send one batch.
class FlushRequest(val queue: EventQueue, val batch: EventBatch = EventBatch()) {
    fun flush() = queue.flush(batch)
}

// A queue whose work runs on its own executor; batches go out through the api.
abstract class EventQueue(val config: SdkConfig, val api: HttpTransport, private val executor: ExecutorService) {
    fun executor() = executor

    @Synchronized
    fun add(event: QueuedEvent) = store(event.event)

    // Sends the oldest events as one batch and removes them once sent; a failure keeps them.
    @Synchronized
    fun flush(batch: EventBatch) {
        try {
            val events = peek(batch.maxSize ?: config.maxBatchSize)
            if (events.isEmpty()) return
            api.send(events)
            drop(events.size)
        } catch (e: Exception) {
            config.logger.log("Flushing events failed: $e.")
        }
    }

    protected abstract fun store(event: PostHogEvent)
    protected abstract fun peek(max: Int): List<PostHogEvent>
    protected abstract fun drop(count: Int)
}
