/*
 * Opens one fixed-name, app-private SharedPreferences file, so every caller shares the same
 * settings.
 */
package app.analytics

import android.content.Context
import android.content.SharedPreferences

object SdkDefaults {
    // The SDK's own preferences file.
    fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("app.analytics.sdk", Context.MODE_PRIVATE)
}
