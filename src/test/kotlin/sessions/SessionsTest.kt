/*
 * Tests session and replay helpers chosen by case number, against a shared AndroidSdkConfig whose
 * logger appends to logs so a test can check the last message. A new session gets a fresh id that
 * reaches the replay handler, and a failing handler is logged instead of thrown. Other tests check
 * config and event fields read by MappingFunction cases, the replay gate, the search for a
 * ComposeView in a view tree, the screen-change check, package info lookup, platform suppliers,
 * the surveys delegate and survey enum round trips.
 */
package sessions

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.analytics.AnalyticsClient
import app.analytics.GuardedSupplier
import app.analytics.MappingFunction
import app.analytics.SdkConfig
import app.analytics.SessionIds
import app.analytics.SessionReplayHandler
import app.analytics.SwitchingSupplier
import com.posthog.PostHogEvent
import com.posthog.android.surveys.compose.PostHogSurveysComposeDelegate
import com.posthog.surveys.SurveyAppearancePosition
import com.posthog.surveys.SurveyAppearanceWidgetType
import config.AndroidSdkConfig
import gating.ReplayGate
import host.ComponentHost
import host.HostDispatcher
import integrations.ActivityIntegration
import lifecycle.ActivityTracker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ranges.Span
import replay.ReplayRecorder
import replay.ScreenChangeCheck
import surveys.SurveysIntegration
import sync.StartupGate
import java.util.UUID

/**
 * A FrameLayout subclass named ComposeView; a tree holding one nested inside gives true from case
 * 2.
 */
private class ComposeView(c: Context) : FrameLayout(c)

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    private val logs = mutableListOf<String>()
    private val config = AndroidSdkConfig().apply { logger = SdkConfig.Logger { logs += it } }
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun newSessionTellsReplayAndLogsHandlerFailure() {
        val client = AnalyticsClient(config)
        val recorder = ReplayRecorder(config)
        client.sessionReplayHandler = recorder
        val before = SessionIds.current
        // Case 0 starts a new session id and passes it to the recorder.
        SwitchingSupplier(0, config, client)()
        assertNotEquals(before, SessionIds.current)
        assertEquals(SessionIds.current, recorder.sessionId)

        client.sessionReplayHandler = object : SessionReplayHandler {
            override fun onSessionIdChanged() = throw IllegalStateException("boom")
        }
        val id = SessionIds.current
        // When the handler throws, case 0 still returns Unit and changes the id; the exception is
        // logged with its class and message.
        assertEquals(Unit, SwitchingSupplier(0, config, client)())
        assertNotEquals(id, SessionIds.current)
        assertEquals("onSessionIdChanged listener failed: java.lang.IllegalStateException: boom.", logs.last())
    }

    @Test
    fun mappingReadsConfigAndValues() {
        config.apply {
            captureEnabled = false; trackingEnabled = false; flushEnabled = false; optOut = true
            remoteConfig.linkedFlag = "flag"; remoteConfig.minDuration = 5; remoteConfig.triggers = listOf("t"); remoteConfig.sampleRate = 0.5
        }
        val event = PostHogEvent("\$exception", mapOf("\$exception_level" to "fatal"))
        assertEquals(
            listOf(false, false, false, "snapshot", true, true, "flag", false, false, false, "Event \$exception", true, 5L, listOf("t"), 0.5, "log", true),
            (10..26).map { MappingFunction(it)(if (it in listOf(14, 20, 21)) event else config) })
        val uuid = UUID.randomUUID()
        assertSame(uuid, MappingFunction(0)(uuid))
        // Case 1 joins a pair with ":", and 42.9 prints as 42, so the fraction is cut off, not
        // rounded.
        assertEquals("3:42", MappingFunction(1)(3 to 42.9))
        assertEquals("1:4", MappingFunction(2)(Span(1, 4)))
        val f = Integer::class.java
        // Case 5 gives true for Integer's instance field value and false for the static constant
        // MAX_VALUE.
        assertEquals(listOf(true, false), listOf("value", "MAX_VALUE").map { MappingFunction(5)(f.getDeclaredField(it)) })
    }

    @Test
    fun replayGateComposeAndScreenChecks() {
        // Case 4 gives false while replay is disabled, true once it is enabled, and false again
        // after a replay session has started.
        val gate = ReplayGate(config)
        assertEquals(false, GuardedSupplier(gate, 4)())
        config.sessionReplay.enabled = true
        assertEquals(true, GuardedSupplier(gate, 4)())
        config.replaySession = SdkConfig.ReplaySession(config).apply { started.set(true) }
        assertEquals(false, GuardedSupplier(gate, 4)())

        val recorder = ReplayRecorder(config)
        // The ComposeView sits two levels down, inside a LinearLayout, and case 2 still finds it;
        // a tree with only a plain View gives false.
        val tree = FrameLayout(ctx).apply { addView(LinearLayout(ctx).apply { addView(View(ctx)); addView(ComposeView(ctx)) }) }
        assertEquals(true, SwitchingSupplier(2, recorder, tree)())
        assertEquals(false, SwitchingSupplier(2, recorder, FrameLayout(ctx).apply { addView(View(ctx)) })())

        val child = View(ctx)
        val parent = FrameLayout(ctx).apply { addView(child) }
        val check = ScreenChangeCheck(child)
        // True while the child is still attached; after it is removed, case 3 gives false and logs
        // that the screenshot was discarded.
        assertEquals(true, SwitchingSupplier(3, check, recorder)())
        parent.removeView(child)
        assertEquals(false, SwitchingSupplier(3, check, recorder)())
        assertEquals("Session Replay screenshot discarded due to screen changes.", logs.last())
    }

    @Test
    fun packageInfoOrLoggedFailure() {
        // The same supplier is used as a lazy initializer here and called directly below. It gives
        // the PackageInfo for the real package, and for an unknown package it gives null and logs
        // the NameNotFoundException.
        val info = GuardedSupplier(lazy(SwitchingSupplier(ctx, config)), 1)() as PackageInfo
        assertEquals(ctx.packageName, info.packageName)
        val missing = object : ContextWrapper(ctx) { override fun getPackageName() = "no.such.app" }
        assertNull(SwitchingSupplier(missing, config)())
        assertTrue(logs.last().startsWith("Error getting package info: android.content.pm.PackageManager\$NameNotFoundException"))
    }

    @Test
    fun platformSuppliers() {
        val owner = SdkConfig().apply { dateProvider = SdkConfig.DateProvider { 7 } }
        // Case 2 builds an ActivityTracker that uses config and the owner's date provider, which
        // here always gives 7.
        val tracker = GuardedSupplier(ActivityIntegration(config, owner), 2)() as ActivityTracker
        assertSame(config, tracker.config)
        assertEquals(7L, tracker.dateProvider.now())
        val host = ComponentHost()
        assertSame(host, (GuardedSupplier(host, 8)() as HostDispatcher).host)
        assertSame(host, GuardedSupplier(host, 10)())
        // Case 11 gives a new random UUID string on each call.
        val ids = List(2) { UUID.fromString(GuardedSupplier(null, 11)() as String) }
        assertNotEquals(ids[0], ids[1])
        val gate = StartupGate()
        // Case 12 waits on the latch, so it returns Unit only after the other thread counts the
        // latch down.
        Thread { gate.latch.countDown() }.start()
        assertEquals(Unit, GuardedSupplier(gate, 12)())
    }

    @Test
    fun surveysDelegateAndEnums() {
        // Case 3 gives a Compose surveys delegate and logs that it was auto-discovered.
        assertTrue(GuardedSupplier(SurveysIntegration(config, ctx), 3)() is PostHogSurveysComposeDelegate)
        assertEquals("Surveys: auto-discovered Compose UI delegate.", logs.last())
        // Case 27 followed by case 28 gives back each position; case 28 gives null for an unknown
        // name, and case 29 turns TAB into "tab".
        SurveyAppearancePosition.entries.forEach { assertSame(it, MappingFunction(28)(MappingFunction(27)(it))) }
        assertNull(MappingFunction(28)("nowhere"))
        assertEquals("tab", MappingFunction(29)(SurveyAppearanceWidgetType.TAB))
    }
}
