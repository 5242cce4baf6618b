package records

import com.posthog.PostHogEvent

// An event waiting in a queue.
class QueuedEvent(val event: PostHogEvent)
