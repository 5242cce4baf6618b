package analytics.bridge

import android.util.Log
import callbacks.PushCallback

object AnalyticsBridge {
    // Logs why no identity came and lets the push go on without one.
    @JvmStatic
    fun sendUnauthenticatedPush(callback: PushCallback, reason: String) {
        Log.w("AnalyticsBridge", reason)
        callback.invoke(null)
    }
}
