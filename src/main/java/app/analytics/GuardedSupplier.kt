/*
 * Builds or fetches one value from target, or runs one action on it, chosen by kind. The kinds
 * create senders, trackers and dispatchers, find an optional Compose survey delegate by
 * reflection, decide whether session replay may start, send Flutter channel callbacks and replies,
 * make a non-retrying HTTP client, build a share-provider authority, make a random id, or block on
 * a startup latch. Any kind outside 0 through 11 waits on that latch.
 */
package app.analytics

import android.content.Context
import android.content.pm.PackageInfo
import basics.LazyValue
import collections.EmptyMapping
import com.posthog.surveys.PostHogSurveysDelegate
import flutterplugin.FlutterBridgePlugin
import flutterresult.ReplyResult
import functions.MainThreadAction
import gating.ReplayGate
import host.ComponentHost
import host.HostDispatcher
import integrations.ActivityIntegration
import lifecycle.ActivityTracker
import network.HttpTransport
import network.SnapshotSender
import services.ShareHandler
import surveys.SurveysIntegration
import sync.StartupGate
import text.Strings
import java.util.UUID

class GuardedSupplier(@JvmField val target: Any?, @JvmField val kind: Int) : MainThreadAction {
    override fun invoke(): Any? = when (kind) {
        0 -> SnapshotSender(target as SdkConfig)
        1 -> (target as LazyValue<*>).value as PackageInfo
        2 -> {
            val integration = target as ActivityIntegration
            // The tracker is built from the integration's config and its owner's date provider.
            ActivityTracker(integration.config, integration.owner.dateProvider)
        }
        3 -> {
            val integration = target as SurveysIntegration
            val config = integration.config
            var delegate: PostHogSurveysDelegate? = null
            try {
                // The delegate class is looked up by name and must have a Context constructor. Any
                // Throwable, including a missing class or a failed cast, is logged, and the branch
                // returns null.
                val created = Class.forName("com.posthog.android.surveys.compose.PostHogSurveysComposeDelegate")
                    .getConstructor(Context::class.java).newInstance(integration.context)
                val composeDelegate = created as PostHogSurveysDelegate
                config.logger.log("Surveys: auto-discovered Compose UI delegate.")
                delegate = composeDelegate
            } catch (e: Throwable) {
                config.logger.log("Surveys: Compose UI module not found, using default delegate: $e")
            }
            delegate
        }
        4 -> {
            val config = (target as ReplayGate).config
            var allowed = false
            if (config.sessionReplay.enabled) {
                val session = config.replaySession
                // Because && binds tighter than ||, replay is allowed when there is no session,
                // when the session is neither started nor capturing, or when it is restarting with
                // replay enabled in its own config. For example, started true, capturing false and
                // restarting false gives false.
                if (session == null || !session.started.get() && !session.capturing || session.restarting && session.config.sessionReplay.enabled) {
                    allowed = true
                }
            }
            allowed
        }
        5 -> {
            val plugin = target as FlutterBridgePlugin
            val empty = EmptyMapping.INSTANCE
            val channel = plugin.channel
            // The callback is sent with an empty map as its argument and no result handler.
            channel.invokeMethod("onFeatureFlagsCallback", empty, null)
            Unit
        }
        6 -> {
            val reply = target as ReplyResult
            reply.success(null)
            Unit
        }
        // A derived client with retry on connection failure turned off is returned; the original
        // client keeps its own setting.
        7 -> (target as HttpTransport).httpClient.newBuilder().retryOnConnectionFailure(false).build()
        8 -> HostDispatcher(target as ComponentHost)
        9 -> {
            val handler = target as ShareHandler
            val activity: Context? = handler.activity
            Strings.concat((activity ?: handler.context).packageName, ".flutter.share_provider")
        }
        // Returns the target unchanged.
        10 -> target
        // Each call makes a new random UUID string.
        11 -> UUID.randomUUID().toString()
        else -> {
            (target as StartupGate).latch.await()
            // This point is reached only once the latch count hits zero; the wait blocks the
            // calling thread until then.
            Unit
        }
    }
}
