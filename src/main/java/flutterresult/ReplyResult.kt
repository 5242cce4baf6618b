package flutterresult

import io.flutter.plugin.common.MethodChannel

// Answers one method call from the Dart side.
class ReplyResult(private val result: MethodChannel.Result) {
    fun success(value: Any?) = result.success(value)

    fun error(code: String, message: String?, details: Any?) = result.error(code, message, details)
}
