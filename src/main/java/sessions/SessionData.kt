package sessions

import java.util.UUID

// A session's stored state.
data class SessionData(val sessionId: String, val backgroundTime: Long?, val processes: Map<String, Any>?)

// Reads and writes SessionData; idFactory makes new session ids.
class SessionDataSerializer(val idFactory: IdFactory = IdFactory()) {
    class IdFactory {
        fun create(previous: String?) = UUID.randomUUID().toString().replace("-", "")
    }
}
