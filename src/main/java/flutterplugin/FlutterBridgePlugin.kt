package flutterplugin

import io.flutter.plugin.common.MethodChannel

// The plugin's side of the Flutter bridge; every plugin made is kept in instances.
class FlutterBridgePlugin(val channel: MethodChannel) {
    init {
        instances.add(this)
    }

    companion object {
        @JvmField
        val instances = ArrayList<FlutterBridgePlugin>()
    }
}
