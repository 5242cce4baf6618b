package common

import config.AndroidSdkConfig
import java.util.concurrent.ConcurrentHashMap

// Links the SDK to Firebase: registered push tokens by project id.
class FirebaseIntegration(
    val config: AndroidSdkConfig,
    val messagingClassName: String = "com.google.firebase.messaging.FirebaseMessaging",
) {
    val tokens = ConcurrentHashMap<String, String>()
    fun registerToken(projectId: String, token: String) { tokens[projectId] = token }
}
