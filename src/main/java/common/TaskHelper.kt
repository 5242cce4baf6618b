package common

import android.content.Context

// Holds the application context for background tasks.
object TaskHelper {
    lateinit var context: Context
}
