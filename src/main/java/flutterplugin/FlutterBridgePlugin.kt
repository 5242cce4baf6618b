package flutterplugin

import io.flutter.plugin.common.MethodChannel

// The plugin's side of the Flutter bridge.
class FlutterBridgePlugin(val channel: MethodChannel)
