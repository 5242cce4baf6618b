/*
 * Checks numbered cases of the app's helper objects (GuardedSupplier, SwitchingSupplier,
 * MappingFunction, DispatchRunnable) against Flutter bridge, deep-link, share, connectivity, UI
 * and engine work, on the JVM through Robolectric. Each test builds a helper from a target object
 * and a case number, runs it, and asserts on the value returned or on what the target recorded:
 * channel calls, captured events, emitted lists, view parents, lifecycle events, run order or a
 * recreated activity. The test that installs a shared AnalyticsClient and ConfigHolder sets both
 * back to null at its end, so later tests do not see its fake client.
 */
package flutter

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.analytics.AnalyticsClient
import app.analytics.GuardedSupplier
import app.analytics.MappingFunction
import app.analytics.SwitchingSupplier
import app.dispatch.DispatchRunnable
import channel.EventEmitter
import componenthost.ComponentHost
import componenthost.PendingRunnable
import config.AndroidSdkConfig
import config.ConfigHolder
import connectivity.ConnectivityUpdate
import deeplinks.LinkState
import embedding.EngineRef
import engine.EngineHandle
import flutterplugin.FlutterBridgePlugin
import flutterresult.ReplyResult
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pending.PendingQueue
import queued.QueuedItem
import serial.SerialExecutor
import services.ShareHandler
import ui.PendingViewRemoval
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FlutterTest {
    /**
     * A getter rather than a stored field, so each use reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Case 5 on the plugin sends "onFeatureFlagsCallback" with an empty map over the channel. Case
     * 6 on a ReplyResult replies success(null). SwitchingSupplier case 4 turns the given exception
     * into error("PosthogFlutterException", "boom", null).
     */
    @Test fun replies() {
        val channel = MethodChannel("flutter")
        GuardedSupplier(FlutterBridgePlugin(channel), 5).invoke()
        // The channel here keeps each invokeMethod as a (method, arguments) pair instead of
        // sending it, so the call can be compared directly.
        assertEquals(listOf("onFeatureFlagsCallback" to emptyMap<Any, Any>()), channel.calls)
        val got = ArrayList<List<Any?>>()
        // Each reply is flattened to a list, one element for success and three for error, so both
        // kinds can be checked in a single ordered list.
        val result = ReplyResult(object : MethodChannel.Result {
            override fun success(result: Any?) { got += listOf(result) }
            override fun error(code: String, message: String?, details: Any?) { got += listOf(code, message, details) }
        })
        GuardedSupplier(result, 6).invoke()
        SwitchingSupplier(4, result, IllegalStateException("boom")).invoke()
        assertEquals(listOf(listOf(null), listOf("PosthogFlutterException", "boom", null)), got)
    }

    /**
     * Three calls give one event: the first runs while captureIntents is still off and adds
     * nothing, the second captures "Deep Link Opened" with the intent's url, and the third, with
     * capture on, adds nothing more.
     */
    @Test fun intentCapturedOnceWhenOn() {
        val config = AndroidSdkConfig("key")
        val seen = ArrayList<Any?>()
        AnalyticsClient.shared = object : AnalyticsClient(config) {
            override fun capture(event: String, properties: Map<String, Any>?, timestamp: Date?) { seen += event to properties }
        }
        ConfigHolder.current = config
        // The handled flag is shared state, so it is reset here so that the result does not depend
        // on a flag an earlier test may have left set.
        LinkState.handled = false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("app://open/x"))
        MappingFunction(8).invoke(intent)
        config.captureIntents = true
        MappingFunction(8).invoke(intent)
        MappingFunction(8).invoke(intent)
        assertEquals(listOf("Deep Link Opened" to mapOf("url" to "app://open/x")), seen)
        AnalyticsClient.shared = null
        ConfigHolder.current = null
    }

    @Test fun shareAuthority() {
        // Case 9 on a ShareHandler gives the share provider authority, which is the package name
        // followed by ".flutter.share_provider".
        assertEquals("${app.packageName}.flutter.share_provider", GuardedSupplier(ShareHandler(app), 9).invoke())
    }

    /**
     * With both cellular and wifi transports the first emitted list is ["wifi", "mobile"], wifi
     * first even though cellular was added first; with no capabilities on the active network the
     * list is ["none"]. Each result reaches the test through the EventEmitter's sink.
     */
    @Test fun connectivityEmitsCapabilities() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val got = ArrayList<Any?>()
        val update = ConnectivityUpdate(EventEmitter(object : EventChannel.EventSink {
            override fun success(event: Any?) { got += event }
        }), ConnectivityUpdate.Monitor(cm))
        // The capabilities are set on the active network, which the Monitor built from the same
        // ConnectivityManager then reads when case 17 runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        DispatchRunnable(update, 17).run()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        DispatchRunnable(update, 17).run()
        assertEquals(listOf(listOf("wifi", "mobile"), listOf("none")), got)
    }

    /**
     * The executor hands each task to the given lambda instead of running it. After the first
     * handed-over runnable runs, only task 1 has run; the second one then runs task 2, so order is
     * kept.
     */
    @Test fun uiTasks() {
        val submitted = ArrayList<Runnable>()
        val order = ArrayList<Int>()
        val serial = SerialExecutor { submitted += it }
        serial.execute { order += 1 }
        serial.execute { order += 2 }
        submitted[0].run()
        assertEquals(listOf(1), order)
        submitted[1].run()
        assertEquals(listOf(1, 2), order)

        val view = View(app)
        FrameLayout(app).addView(view)
        // Case 2 on a PendingViewRemoval takes the view out of its FrameLayout, leaving it with no
        // parent.
        DispatchRunnable(PendingViewRemoval(view), 2).run()
        assertNull(view.parent)

        val owner = ProcessLifecycleOwner()
        // With the owner's counters at zero and neither flag sent, case 16 sends ON_PAUSE and then
        // ON_STOP to the registry, in that order.
        DispatchRunnable(owner, 16).run()
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), owner.registry.events)
    }

    /**
     * Case 15 runs queued items in order and stops after item 2 sets the blocker, so item 3 stays
     * queued and one item is left. Case 19 runs the host's pending runnable, which adds 4, and
     * case 22 makes the engine prefetch its default font manager.
     */
    @Test fun queuedAndEngineTasks() {
        val order = ArrayList<Int>()
        val queue = PendingQueue()
        queue.items += QueuedItem { order += 1 }
        queue.items += QueuedItem { order += 2; queue.blocker = Unit }
        queue.items += QueuedItem { order += 3 }
        DispatchRunnable(queue, 15).run()
        val host = ComponentHost()
        host.pending += PendingRunnable { order += 4 }
        DispatchRunnable(host, 19).run()
        val engine = EngineHandle()
        DispatchRunnable(EngineRef(engine), 22).run()
        assertEquals(listOf(1, 2, 4), order)
        assertEquals(1, queue.items.size)
        assertTrue(engine.flutterJNI.fontManagerPrefetched)
    }

    /**
     * Case 26 on a running activity leads to a new activity instance, which the controller gives
     * once the main looper has been idled.
     */
    @Test fun relaunchRecreates() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val old = controller.get()
        DispatchRunnable(old, 26).run()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotSame(old, controller.get())
    }
}
