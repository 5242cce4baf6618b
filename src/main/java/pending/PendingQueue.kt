package pending

import queued.QueuedItem

// Items that wait to run in order until something blocks them.
class PendingQueue {
    val items = ArrayList<QueuedItem>()
    var blocker: Any? = null
}
