package engine

import android.content.Context
import com.google.android.gms.internal.measurement.C6

// A background engine; its messenger keeps the Dart callbacks it was asked to run, in order.
class EngineHolder(val context: Context) {
    val messenger = Messenger()

    class Messenger {
        val callbacks = ArrayList<C6>()
        fun b(callback: C6) { callbacks += callback }
    }
}
