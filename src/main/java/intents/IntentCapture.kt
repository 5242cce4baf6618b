package intents

import android.content.Intent
import app.analytics.AnalyticsClient
import config.AndroidSdkConfig
import deeplinks.LinkState

object IntentCapture {
    // Captures the intent's deep link once; markHandled keeps later intents of the launch out.
    fun capture(intent: Intent, client: AnalyticsClient?, config: AndroidSdkConfig, markHandled: Boolean) {
        val url = intent.dataString ?: return
        if (LinkState.handled || client == null) return
        client.capture("Deep Link Opened", mapOf("url" to url))
        if (markHandled) LinkState.handled = true
    }
}
