// Stand-in for FirebaseMessaging: the token is the default app's installation id and project id.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firebasecore.FirebaseAppHandle
import installations.InstallationsClient

class FirebaseMessaging private constructor(private val app: FirebaseAppHandle) {
    val token: Task<String>
        get() = TaskCompletionSource<String>().apply {
            setResult(InstallationsClient.getInstance(app).getId().result + ":" + app.options.projectId)
        }.task

    companion object {
        @JvmStatic fun getInstance() = FirebaseMessaging(FirebaseAppHandle.getInstance())
    }
}
