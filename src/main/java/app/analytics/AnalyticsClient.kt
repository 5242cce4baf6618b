/*
 * Builds events from capture calls and passes them, with the client's in-memory queue, on to be
 * queued.
 */
package app.analytics

import com.posthog.PostHogEvent
import memqueue.MemoryEventQueue
import records.QueuedEvent
import java.util.Date

// Captures events into its queue unless opted out or capture is off.
open class AnalyticsClient(val config: SdkConfig, val queue: MemoryEventQueue = MemoryEventQueue(config)) : EventCapture {
    var sessionReplayHandler: SessionReplayHandler? = null

    override fun capture(event: String, properties: Map<String, Any>?, timestamp: Date?) {
        // Either flag drops the event silently: nothing is queued and nothing is logged.
        if (config.optOut || !config.captureEnabled) return
        // A missing timestamp is read from config.dateProvider at capture time, not at send time.
        SwitchingFunction(queue, 5).invoke(QueuedEvent(PostHogEvent(event, properties, timestamp ?: Date(config.dateProvider.now()))))
    }

    fun reportError(message: String) = config.logger.log(message)

    companion object {
        @JvmStatic
        var shared: AnalyticsClient? = null
    }
}
