package callbacks

// Receives the identity for a push, or null to send it unauthenticated.
fun interface PushCallback {
    fun invoke(identity: String?)
}
