package app.analytics

import java.util.Date

// Takes events for sending.
interface EventCapture {
    fun capture(event: String, properties: Map<String, Any>? = null, timestamp: Date? = null)
}

// Hears when a new session id starts.
interface SessionReplayHandler {
    fun onSessionIdChanged()
}
