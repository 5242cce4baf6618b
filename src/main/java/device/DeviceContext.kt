package device

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

// Device facts looked up in the background (DispatchRunnable kind 3).
class DeviceContext(val context: Context) {
    @Volatile var networkOperatorName: String? = null
    val lookupInProgress = AtomicBoolean()
}
