/*
 * The example: does the host app's part under Robolectric. It adds a native-crash exit record,
 * starts NativeCrashHandler with the real client and prints the "$exception" event it captured,
 * then runs a few dispatcher kinds and prints what came back. Run it with the README's command;
 * the normal test run leaves it out.
 */
package example

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.pm.PackageInfo
import app.analytics.AnalyticsClient
import app.analytics.GuardedSupplier
import app.analytics.SdkConfig
import app.analytics.SessionIds
import app.analytics.SwitchingSupplier
import app.dispatch.DispatchRunnable
import config.AndroidSdkConfig
import nativecrash.NativeCrashHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import persistence.ProcessRegistry

@RunWith(RobolectricTestRunner::class)
class ExampleProgram {
    @Test
    fun main() {
        val context = RuntimeEnvironment.getApplication()
        // Turns on native-crash capture and prints log lines, so the run shows each step.
        val config = AndroidSdkConfig().apply {
            errorTracking.nativeCrashes = true
            personStore = SdkConfig.PersonStore(this)
            logger = SdkConfig.Logger { println("log: $it") }
        }
        val client = AnalyticsClient(config)
        // Stored as the shared client before the handler starts.
        AnalyticsClient.shared = client

        // A minimal tombstone: one signal line and one frame, whose path lies under the app's data
        // directory.
        val tombstone = "pid: 4242, tid: 4242, name: example\nsignal 6 (SIGABRT), code -1 (SI_QUEUE), fault addr --------\n" +
            "backtrace:\n      #00 pc 0000000000001a2b  ${context.applicationInfo.dataDir}/libexample.so (explode+8)\n"
        // Robolectric records a native-crash exit dated one minute back, with the tombstone as its
        // trace stream.
        shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setPid(4242).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(System.currentTimeMillis() - 60_000).setTraceInputStream(tombstone.byteInputStream()).build(),
        )
        // The handler reads exit records through this context and captures with the client passed
        // to start.
        val handler = NativeCrashHandler(context, config)
        handler.start(client)
        // Polls up to 500 times, 10 ms apart (about five seconds), until the handler's background
        // scan has captured an event.
        repeat(500) { if (client.queue.events.isEmpty()) Thread.sleep(10) }
        client.queue.events.forEach { println("captured: ${it.event} at ${it.timestamp}: ${it.properties}") }

        println("GuardedSupplier 11 (random id): ${GuardedSupplier(null, 11).invoke()}")
        println("SwitchingSupplier 1 (package info): ${(SwitchingSupplier(context, config).invoke() as PackageInfo).packageName}")
        // Kind 0 starts a new session for the client; SessionIds.current then holds its id.
        SwitchingSupplier(0, config, client).invoke()
        println("SwitchingSupplier 0 (new session): ${SessionIds.current}")
        // The clock runs five seconds ahead before kind 1 records this process's clock offset, the
        // same step TimeChangeReceiver posts.
        config.dateProvider = SdkConfig.DateProvider { System.currentTimeMillis() + 5_000 }
        DispatchRunnable(handler, 1).run()
        println("DispatchRunnable 1 (clock offsets by pid): ${ProcessRegistry(context).offsets()}")
        handler.stop()
    }
}
