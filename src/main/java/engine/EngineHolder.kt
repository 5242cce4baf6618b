package engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

// A background engine; its Dart executor keeps the Dart callbacks it was asked to run, in order.
class EngineHolder(val context: Context) {
    val messenger = DartExecutor()
}
