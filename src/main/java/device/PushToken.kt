package device

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import common.FirebaseIntegration

// Registers the device's push token for the Firebase project (DispatchRunnable kind 4).
class PushTokenRegistrar(val integration: FirebaseIntegration) {
    @Volatile var lastOutcome: Boolean? = null
}

// Told how a registration ended; kind 0 keeps the outcome on the registrar.
class PushTokenCallback(val registrar: PushTokenRegistrar, val kind: Int) {
    fun invoke(registered: Boolean) { registrar.lastOutcome = registered }
}

// Registers the identifier a task yields for the project id; label names that identifier.
class PushTokenListener(
    val onComplete: PushTokenCallback,
    val projectId: String,
    val integration: FirebaseIntegration,
    val label: String,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        val token = task.result
        if (!task.isSuccessful || token.isNullOrBlank()) {
            integration.config.logger.log("Failed to get $label: ${task.exception}.")
            return onComplete.invoke(false)
        }
        integration.registerToken(projectId, token)
        onComplete.invoke(true)
    }
}
