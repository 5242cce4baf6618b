package componenthost

import app.dispatch.DispatchRunnable

// A runnable that waits for its host to dispatch it.
class PendingRunnable(var runnable: Runnable?)

class ComponentHost {
    val pending = ArrayList<PendingRunnable>()

    companion object {
        // Runs every runnable still pending on the host.
        fun dispatchPending(host: ComponentHost) = host.pending.forEach { DispatchRunnable(it, 18).run() }
    }
}
