// Stand-in for FirebaseAuth: one per app (a); its client (e) completes each call's task with the call.
package com.google.firebase.auth

import appinit.AppInstance
import com.google.android.gms.internal.firebase_auth_api.J_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseAuth private constructor(val a: AppInstance) {
    val e = Client()

    class Client {
        fun execute(call: J_2): Task<J_2> = TaskCompletionSource<J_2>().apply { setResult(call) }.task
    }

    companion object {
        private val all = HashMap<AppInstance, FirebaseAuth>()
        @JvmStatic @Synchronized
        fun getInstance(app: AppInstance) = all.getOrPut(app) { FirebaseAuth(app) }
    }
}
