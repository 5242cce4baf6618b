package bus

// Delivers each posted message with its handle to the receiver.
class MessageBus(private val receiver: (String, Long) -> Unit) {
    fun post(message: String, handle: Long) = receiver(message, handle)
}
