package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.dispatch.DispatchRunnable
import java.util.concurrent.Executor
import nativecrash.NativeCrashHandler

// On a clock change, records the new clock offset on the pool.
class TimeChangeReceiver(private val pool: Executor, private val handler: NativeCrashHandler) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        pool.execute(DispatchRunnable(handler, 1))
    }
}
