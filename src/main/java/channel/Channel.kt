package channel

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

// Calls Dart methods on one channel.
class MethodChannelHandle(val channel: MethodChannel) {
    fun call(method: String, arguments: Any?, result: MethodChannel.Result?) = channel.invokeMethod(method, arguments, result)
}

// Sends events to the Dart listener, if one is listening.
class EventEmitter(var sink: EventChannel.EventSink?) {
    fun emit(event: Any?) { sink?.success(event) }
}

// A reply that is ready to be sent later, for example on the main thread.
class ReplyCallback(private val result: MethodChannel.Result, private val value: Any?) {
    fun reply() = result.success(value)
}
