package channels

// A named method channel on an engine's messenger; calls go to its handler.
class Channel(val messenger: Any, val name: String) {
    var handler: Any? = null; private set
    fun setCallHandler(handler: Any?) { this.handler = handler }
}

// The three outcomes of a channel call.
interface ReplyCallback {
    fun onSuccess(result: Any?)
    fun onNotImplemented()
    fun onError(errorCode: String, errorMessage: String?, errorDetails: Any?)
}
