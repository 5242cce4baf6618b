/*
 * Adapts channel replies to one of two outcomes chosen by kind. Kind 0 treats target as a
 * CountDownLatch and counts it down on success, not-implemented and error alike, so a waiting
 * thread resumes whatever the reply. Other kinds hand a null or String reply to the PushCallback.
 * They route every other result to AnalyticsBridge.sendUnauthenticatedPush with a message naming
 * the cause.
 */
package app.messaging

import analytics.bridge.AnalyticsBridge
import callbacks.PushCallback
import channels.ReplyCallback
import java.util.concurrent.CountDownLatch

/**
 * Reply handler for a channel call: kind 0 releases a latch; any other kind
 * forwards the `pushIdentityProvider` reply to a [PushCallback].
 */
class IdentityProviderCallback(@JvmField val target: Any, @JvmField val kind: Int) : ReplyCallback {
    override fun onSuccess(result: Any?) {
        when (kind) {
            0 -> (target as CountDownLatch).countDown()
            else -> {
                val callback = target as PushCallback

                // A null reply reaches the callback as null. A reply such as an Int or a Map is
                // reported instead, and the callback is passed to the bridge rather than invoked
                // here.
                if (result == null || result is String) {
                    callback.invoke(result as String?)
                } else {
                    AnalyticsBridge.sendUnauthenticatedPush(callback, "pushIdentityProvider returned a non-String reply")
                }
            }
        }
    }

    /**
     * This is reached when the Dart side has no handler for the call.
     */
    override fun onNotImplemented() {
        when (kind) {
            0 -> (target as CountDownLatch).countDown()
            else -> {
                AnalyticsBridge.sendUnauthenticatedPush(target as PushCallback, "pushIdentityProvider not implemented on the Dart side")
            }
        }
    }

    override fun onError(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        when (kind) {
            0 -> (target as CountDownLatch).countDown()
            else -> {
                // A null errorMessage adds nothing after the code, so code "X" gives
                // "pushIdentityProvider threw: X " with a trailing space.
                AnalyticsBridge.sendUnauthenticatedPush(target as PushCallback, "pushIdentityProvider threw: " + errorCode + ' ' + (errorMessage ?: ""))
            }
        }
    }
}
