package tasks

import events.EventBatch
import filequeue.FileEventQueue

// Runs the action of its kind; kind 27 sends a batch from a file queue.
class SwitchingTask(val kind: Int, val first: Any?, val second: Any?) : Runnable {
    override fun run() {
        if (kind == 27) (first as FileEventQueue).flush(second as EventBatch)
    }
}
