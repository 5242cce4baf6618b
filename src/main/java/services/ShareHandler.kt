package services

import android.app.Activity
import android.content.Context

// Shares files through the app's share provider, from the activity when there is one.
class ShareHandler(val context: Context, var activity: Activity? = null)
