// Stand-in for Flutter's method and event channels: calls are recorded, not sent to Dart.
package io.flutter.plugin.common

class MethodChannel(val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(code: String, message: String?, details: Any?)
    }

    val calls = ArrayList<Pair<String, Any?>>()

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        calls += method to arguments
    }
}

object EventChannel {
    interface EventSink {
        fun success(event: Any?)
    }
}
