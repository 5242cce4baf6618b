package selectorerrors

class SelectorLaunchException(message: String) : Exception(message)

// Hears a selector's failure.
fun interface SelectorCallback {
    fun onError(e: SelectorLaunchException)
}
