// Stand-in for Flutter's FlutterCallbackInformation: callbacks the Dart side registered, by handle.
package io.flutter.view

class FlutterCallbackInformation(val callbackName: String) {
    companion object {
        val registered = HashMap<Long, FlutterCallbackInformation>()
        @JvmStatic fun lookupCallbackInformation(handle: Long) = registered[handle]
    }
}
