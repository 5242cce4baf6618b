// Stand-in for the measurement/Dart callback record C6 (assets, entry name, callback info) and
// o3, a call carrying a value for a client.
package com.google.android.gms.internal.measurement

import android.content.res.AssetManager
import io.flutter.view.FlutterCallbackInformation

class C6(val assets: AssetManager, val name: String, val info: FlutterCallbackInformation)

class o3(val client: Any, val value: Long)
