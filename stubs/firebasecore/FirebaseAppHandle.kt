// Stand-in for FirebaseApp: the default app with its context and options.
package firebasecore

import android.content.Context

class FirebaseAppHandle(val applicationContext: Context, val options: Options) {
    class Options(val projectId: String?)

    // Stand-in apps are never deleted, so there is nothing to check.
    fun ensureActive() {}

    companion object {
        var default: FirebaseAppHandle? = null
        @JvmStatic fun getInstance() = default ?: throw IllegalStateException("Default app is not initialized")
    }
}
