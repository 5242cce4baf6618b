package platform

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

object Dispatcher {
    // The app's own ApplicationInfo with its manifest metadata.
    @JvmStatic
    fun applicationInfo(context: Context): ApplicationInfo =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
}
