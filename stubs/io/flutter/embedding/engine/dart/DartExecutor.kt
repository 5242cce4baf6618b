// Stand-in for Flutter's DartExecutor: it keeps the Dart callbacks it was asked to run, in order,
// instead of running them.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import io.flutter.view.FlutterCallbackInformation

class DartExecutor {
    val callbacks = ArrayList<DartCallback>()

    fun executeDartCallback(callback: DartCallback) { callbacks += callback }

    class DartCallback(
        val androidAssetManager: AssetManager,
        val pathToBundle: String,
        val callbackHandle: FlutterCallbackInformation,
    )
}
