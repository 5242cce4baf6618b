/*
 * Tests NativeCrashHandler, which on start reads the system's REASON_CRASH_NATIVE exit records
 * from earlier runs, drops those inside stored opt-out intervals and captures the rest as fatal
 * exception events built from the tombstone. Crash records are added through Robolectric's
 * ActivityManager shadow, and each scan is awaited through its "Captured ..." log line with a
 * timeout. Other tests cover how opting out and back in stores an interval, how a clock change
 * records this process's offset, and how stop unregisters the time-change receiver and clears the
 * static active flag so that a later start scans again. tearDown stops the handler after each
 * test.
 */
package nativecrash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.os.Looper
import android.os.Process
import app.analytics.EventCapture
import app.analytics.SdkConfig
import app.analytics.SdkDefaults
import com.posthog.PostHogEvent
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import persistence.OptOutStore
import persistence.ProcessRegistry

@RunWith(RobolectricTestRunner::class)
class NativeCrashHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Blocking queues, since they can be filled from another thread while the test waits on them
     * with a timeout.
     */
    private val logs = LinkedBlockingQueue<String>()
    private val events = LinkedBlockingQueue<PostHogEvent>()
    /**
     * Each capture becomes a PostHogEvent, so tests can read its name, properties and timestamp.
     */
    private val capture = object : EventCapture {
        override fun capture(event: String, properties: Map<String, Any>?, timestamp: Date?) {
            events.add(PostHogEvent(event, properties, timestamp))
        }
    }
    /**
     * Native crash tracking is switched on, and the logger feeds the logs queue that awaitScan
     * reads.
     */
    private val config = SdkConfig().apply {
        errorTracking.nativeCrashes = true
        personStore = SdkConfig.PersonStore(this)
        logger = SdkConfig.Logger { logs.add(it) }
    }
    private val handler = NativeCrashHandler(context, config)

    @After
    fun tearDown() = handler.stop()

    /**
     * Adds a native crash exit for pid 7 at the given timestamp. Its tombstone has a SIGSEGV
     * signal, frame #00 in libdemo.so under the app's data directory with function "crash+12", and
     * frame #01 in the system libc with no function name.
     */
    private fun addExit(timestamp: Long) {
        val tombstone = "pid: 7, tid: 7, name: demo\nsignal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\nbacktrace:\n" +
            "      #00 pc 00000000000123ab  ${context.applicationInfo.dataDir}/libdemo.so (crash+12)\n" +
            "      #01 pc 0000000000004567  /system/lib64/libc.so (BuildId: ab12)\n"
        shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setPid(7).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(timestamp).setTraceInputStream(tombstone.byteInputStream()).build(),
        )
    }

    /**
     * Takes log lines, waiting up to 5 seconds for each, until one starts with "Captured". A
     * timed-out poll gives null, which ends the sequence, so first throws NoSuchElementException
     * instead of hanging.
     */
    private fun awaitScan(): String = generateSequence { logs.poll(5, SECONDS) }.first { it.startsWith("Captured") }

    /**
     * Counts the receivers registered for ACTION_TIME_CHANGED, showing whether start registered
     * one and whether stop removed it.
     */
    private fun timeReceivers() = shadowOf(context).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_TIME_CHANGED) }

    @Test
    fun startCapturesRecordsOutsideOptOutOnce() {
        // Stores the interval 100..200 for pid 7, so the exit at 150 is dropped and the exit at
        // 300 is captured, giving "Captured 1 ... (1 record(s) dropped".
        OptOutStore(context).preferences.edit().putString("optOutIntervals:7", "100..200").commit()
        addExit(150)
        addExit(300)
        handler.start(capture)
        assertTrue(awaitScan().startsWith("Captured 1 native crash record(s) from previous runs (1 record(s) dropped"))
        val event = events.single()
        assertTrue(event.isFatalExceptionEvent())
        // The event keeps the crash's own time, 300, not the time of the scan.
        assertEquals(Date(300), event.timestamp)
        val exception = (event.properties!!["\$exception_list"] as List<*>).single() as Map<*, *>
        assertEquals("SIGSEGV", exception["type"])
        val frames = (exception["stacktrace"] as Map<*, *>)["frames"] as List<*>
        // The app frame is in_app with function "crash" (its "+12" offset removed), while the libc
        // frame is not in_app and has no function.
        assertEquals(listOf(true to "crash", false to null), frames.map { (it as Map<*, *>)["in_app"] to it["function"] })
        // The newest captured exit time, 300, is stored as lastCapturedTimestamp.
        assertEquals(300L, SdkDefaults.preferences(context).getLong("lastCapturedTimestamp", 0))
        handler.start(capture)
        // A second start on the same handler still leaves one time-change receiver.
        assertEquals(1, timeReceivers())
    }

    @Test
    fun optOutThenOptInStoresAnIntervalAndDropsItsRecords() {
        // Opting out with the person store off and calling onOptChanged(true) opens an interval
        // for this process. The crash recorded during it is dropped on the next start, the stored
        // interval contains its time, and no "optOutSince:" key is left once the test has opted
        // back in.
        config.optOut = true
        config.personStore!!.enabled = false
        handler.onOptChanged(true)
        val crashedAt = System.currentTimeMillis()
        addExit(crashedAt)
        config.optOut = false
        config.personStore!!.enabled = true
        handler.start(capture)
        assertTrue(awaitScan().contains("(1 record(s) dropped"))
        val all = OptOutStore(context).preferences.all
        assertTrue(crashedAt in OptOutStore.parseIntervals(all["optOutIntervals:${Process.myPid()}"] as String).single())
        assertEquals(emptyList<String>(), OptOutStore.keysWithPrefix("optOutSince:", all))
    }

    @Test
    fun clockChangeRecordsTheOffset() {
        // The date provider runs 60,000 ms ahead of the system clock, so the offset recorded after
        // the broadcast should be about 60 s. The lower bound of 59,000 leaves up to a second
        // between the two clock readings.
        config.dateProvider = SdkConfig.DateProvider { System.currentTimeMillis() + 60_000 }
        handler.start(capture)
        context.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // Idling the main looper delivers the broadcast. The registry is then polled up to 500
        // times, 10 ms apart, because the offset may be written later.
        shadowOf(Looper.getMainLooper()).idle()
        val registry = ProcessRegistry(context)
        repeat(500) { if (registry.offsets().isEmpty()) Thread.sleep(10) }
        val (pid, offset) = registry.offsets().single()
        assertEquals(Process.myPid(), pid)
        assertTrue(offset in 59_000..60_000)
    }

    @Test
    fun stopReleasesSoALaterStartWorks() {
        handler.start(capture)
        handler.stop()
        assertFalse(NativeCrashHandler.active.get())
        assertEquals(0, timeReceivers())
        addExit(500)
        handler.start(capture)
        assertTrue(awaitScan().startsWith("Captured 1 "))
        assertEquals(1, timeReceivers())
    }
}
