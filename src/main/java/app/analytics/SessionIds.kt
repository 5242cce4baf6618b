package app.analytics

import java.util.UUID

// The current session id; startNew replaces it.
object SessionIds {
    @Volatile
    var current: String? = null
        private set

    fun startNew(config: SdkConfig) {
        current = UUID.randomUUID().toString()
        config.logger.log("New session id: $current.")
    }
}
