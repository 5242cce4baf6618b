package messaging

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource

// An intent being processed; result completes when it is done or timed out.
class IntentTimeout(val intent: Intent, val result: TaskCompletionSource<Void?> = TaskCompletionSource())
