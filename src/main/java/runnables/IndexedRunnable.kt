package runnables

import android.app.Application
import relaunch.RelaunchCallbacks

// Kind 5 hands the old instance's token to the callbacks; kind 6 unregisters them.
class IndexedRunnable(private val kind: Int, private val first: Any, private val second: Any) : Runnable {
    override fun run() {
        if (kind == 5) {
            (first as RelaunchCallbacks).token = second
        } else {
            (first as Application).unregisterActivityLifecycleCallbacks(second as RelaunchCallbacks)
        }
    }
}
