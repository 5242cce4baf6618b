/*
 * Packs three unrelated background jobs into one Runnable, reading target, handle and payload
 * differently for each kind. Kind 0 starts a background Flutter engine for a registered Dart
 * callback and wires a method channel to the plugin state. Kind 1 posts a message string to a
 * session's bus. Any other kind passes a value to the analytics client and completes a task with
 * the outcome.
 */
package app.messaging

import plugin.PluginState
import common.TaskHelper
import session.FcmSession
import com.google.android.gms.internal.measurement.o3
import com.google.android.gms.tasks.TaskCompletionSource
import engine.EngineHolder
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.view.FlutterCallbackInformation
import specs.CallbackSpec
import analytics.AnalyticsHolder
import channels.Channel
import android.util.Log

/**
 * Runs one of three background jobs selected by [kind]: starting the
 * background engine, posting a message, or applying a value to analytics.
 */
class BackgroundTask(
    @JvmField val target: Any,
    @JvmField val handle: Long,
    @JvmField val payload: Any,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * This constructor fixes kind 0, so target must be the PluginState and payload the
     * CallbackSpec that run casts them back to.
     */
    constructor(state: PluginState, spec: CallbackSpec, handle: Long) : this(state, handle, spec, 0)

    override fun run() {
        when (kind) {
            0 -> {
                val state = target as PluginState
                val spec = payload as CallbackSpec
                val callbackName = spec.handler.name
                val assetManager = TaskHelper.context.assets
                // The engine is built only while started reads false. This method reads the flag
                // but never sets it.
                if (!state.started.get()) {
                    Log.i("FLTFireBGExecutor", "Creating background FlutterEngine instance.")
                    state.engine = EngineHolder(TaskHelper.context)
                    // Here handle is the Dart callback handle. If the lookup returns null, the new
                    // engine stays stored in state with no channel attached.
                    val callbackInformation = FlutterCallbackInformation.lookupCallbackInformation(this.handle)
                    if (callbackInformation == null) {
                        Log.e("FLTFireBGExecutor", "Failed to find registered callback")
                    } else {
                        val hostMessenger = state.engine!!.messenger
                        val channel = Channel(hostMessenger, "plugins.flutter.io/firebase_messaging_background")
                        state.channel = channel
                        // state receives the calls arriving on this channel and also keeps its own
                        // reference to the channel.
                        channel.setCallHandler(state)
                        hostMessenger.executeDartCallback(DartExecutor.DartCallback(assetManager, callbackName, callbackInformation))
                    }
                }
            }
            1 -> {
                val session = target as FcmSession
                val message = payload as String
                val host = session.host
                val pending = host.pending
                // The message is posted when there is no pending record or its completed flag is
                // still false. Once completed is true, the message is dropped. handle goes through
                // as the bus's second argument.
                if (pending == null || !pending.completed.get()) {
                    host.bus.dispatcher.post(message, handle)
                }
            }
            else -> {
                val holder = target as AnalyticsHolder
                // In this branch handle carries the value applied through the client, not a
                // callback handle.
                val value = handle
                val completion = payload as TaskCompletionSource<Void?>
                // Any Exception from the client call fails the task instead of escaping run, so
                // waiters on the TaskCompletionSource receive it as the task's failure.
                try {
                    val client = holder.analytics.a
                    client.a(o3(client, value))
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
        }
    }
}
