package workdispatch

import work.WorkRunner

// Runs a WorkRunner's work; kind tells the caller's step.
class WorkDispatchRunnable(val target: WorkRunner, val kind: Int) : Runnable {
    override fun run() = target.work.run()
}
