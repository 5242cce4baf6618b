package workers

import events.FlushRequest

// Runs the action of its kind on the target; kind 7 flushes a FlushRequest.
class SwitchingRunnable(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 7) (target as FlushRequest).flush()
    }
}
