package replay

import android.view.View
import android.view.ViewGroup
import app.analytics.SdkConfig
import app.analytics.SessionIds
import app.analytics.SessionReplayHandler

// Records replay under the current session id.
class ReplayRecorder(val config: SdkConfig) : SessionReplayHandler {
    // A view tree walk: views seen per depth (the array bounds the depth), and whether Compose was found.
    class ScanState(val counts: IntArray = IntArray(32)) {
        var depth = 0
        var found = false
    }

    val scanState = ScanState()
    var sessionId: String? = null
        private set

    override fun onSessionIdChanged() {
        sessionId = SessionIds.current
    }

    // Compose hosts (ComposeView, AndroidComposeView) are found by class name, as Compose is optional.
    fun detectCompose(view: View, state: ScanState): Boolean {
        state.counts[state.depth]++
        if (view.javaClass.simpleName.contains("ComposeView")) {
            state.found = true
        } else if (view is ViewGroup && state.depth < state.counts.size - 1) {
            state.depth++
            for (i in 0 until view.childCount) if (detectCompose(view.getChildAt(i), state)) break
            state.depth--
        }
        return state.found
    }
}
