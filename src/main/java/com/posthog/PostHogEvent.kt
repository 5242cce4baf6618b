package com.posthog

import java.util.Date

// One captured event with its properties; the legacy queue reads it back from JSON.
data class PostHogEvent(val event: String, val properties: Map<String, Any>? = null, val timestamp: Date? = null) {
    fun isFatalExceptionEvent(): Boolean = event == "\$exception" && properties?.get("\$exception_level") == "fatal"
}
