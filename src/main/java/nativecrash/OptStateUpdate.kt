package nativecrash

import android.os.Process
import core.IntervalFormatter
import persistence.OptOutStore

// Logs a failed opt-state update through the handler's logger.
class ReportFailure(val kind: Int, private val handler: NativeCrashHandler, private val action: String) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) = handler.config.logger.log("The $action update failed: $e.")
}

// Kind 1 (opt-out) marks this process opted out since now; kind 0 (opt-in) closes every open
// opt-out into an interval ending at now.
class OptStateUpdate(val kind: Int) : (OptOutStore, Long) -> Unit {
    override fun invoke(store: OptOutStore, now: Long) = synchronized(OptOutStore.lock) {
        val editor = store.preferences.edit()
        if (kind == 1) {
            editor.putLong("optOutSince:${Process.myPid()}", now)
        } else {
            val all = store.preferences.all
            for (key in OptOutStore.keysWithPrefix("optOutSince:", all)) {
                val since = all[key] as Long
                val target = "optOutIntervals:" + key.substringAfter(':')
                val text = (all[target] as? String).orEmpty()
                editor.putString(target, (if (text.isEmpty()) "" else "$text;") + IntervalFormatter(2)(minOf(since, now)..maxOf(since, now))).remove(key)
            }
        }
        editor.commit()
        Unit
    }
}
