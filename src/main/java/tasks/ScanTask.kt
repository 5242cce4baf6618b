package tasks

import app.analytics.EventCapture
import java.util.concurrent.Future
import nativecrash.NativeCrashHandler
import persistence.ProcessRegistry

// Waits for the queued opt-in update, if any, then scans the exit records of earlier runs.
class ScanTask(
    private val handler: NativeCrashHandler,
    private val optIn: Future<*>?,
    private val capture: EventCapture,
    val kind: Int,
) : Runnable {
    override fun run() {
        optIn?.get()
        handler.captureNativeCrashes(capture, ProcessRegistry(handler.context), 0L)
    }
}
