package session

import bus.MessageBus
import java.util.concurrent.atomic.AtomicBoolean

// A messaging session: its host's bus and the pending record whose completion stops posts.
class FcmSession(val host: Host) {
    class Host(val bus: Bus, var pending: Pending? = null)
    class Bus(val dispatcher: MessageBus)
    class Pending { val completed = AtomicBoolean() }
}
