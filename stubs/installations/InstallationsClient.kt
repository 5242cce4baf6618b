// Stand-in for FirebaseInstallations: the id is a name-based UUID of the package and project id.
package installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firebasecore.FirebaseAppHandle
import java.util.UUID

class InstallationsClient private constructor(private val app: FirebaseAppHandle) {
    fun getId(): Task<String> = TaskCompletionSource<String>().apply {
        setResult(UUID.nameUUIDFromBytes((app.applicationContext.packageName + "/" + app.options.projectId).toByteArray()).toString())
    }.task

    companion object {
        @JvmStatic fun getInstance(app: FirebaseAppHandle) = InstallationsClient(app)
    }
}
