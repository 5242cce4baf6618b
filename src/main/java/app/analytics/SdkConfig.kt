/*
 * The SDK's settings: the flags and remote config values that the dispatchers read, replay and
 * error tracking switches, the logger and date provider, and the legacy queue's settings.
 */
package app.analytics

import android.util.Log
import device.NetworkStatus
import eventqueue.EventSerializer
import java.util.concurrent.atomic.AtomicBoolean

open class SdkConfig(var apiKey: String = "", var host: String = "") {
    fun interface Logger { fun log(message: String) }
    fun interface DateProvider { fun now(): Long }
    class ErrorTracking { var nativeCrashes = false }
    class SessionReplay { var enabled = false }
    class RemoteConfig {
        var linkedFlag: Any? = null
        var minDuration: Long = 0
        var triggers: List<Any?> = emptyList()
        var sampleRate: Double? = null
    }
    // The running replay session: its own config says whether replay stays on after a restart.
    class ReplaySession(val config: SdkConfig) {
        val started = AtomicBoolean(false)
        var capturing = false
        var restarting = false
    }
    // What the person's stored remote settings allow.
    class PersonStore(val config: SdkConfig) { var enabled = true }

    var logger: Logger = Logger { Log.d("SdkConfig", it) }
    var dateProvider: DateProvider = DateProvider { System.currentTimeMillis() }
    var optOut = false
    val optedOut: Boolean get() = optOut
    var captureEnabled = true
    var trackingEnabled = true
    var flushEnabled = true
    val remoteConfig = RemoteConfig()
    val sessionReplay = SessionReplay()
    var replaySession: ReplaySession? = null
    val errorTracking = ErrorTracking()
    var personStore: PersonStore? = null
    var networkStatus: NetworkStatus? = null
    var legacyFolder: String? = null
    var storagePrefix = "events"
    var maxBatchSize = 50
    private val eventSerializer by lazy { EventSerializer() }
    fun serializer(): EventSerializer = eventSerializer
}

typealias AnalyticsConfig = SdkConfig
