package providers

// Gives one value on request.
fun interface ValueProvider {
    fun invoke(): Any?
}
