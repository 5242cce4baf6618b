/*
 * Sends event batches to the configured host over OkHttp, serializing with the config's shared
 * Gson. SnapshotSender uses the same path for a single replay snapshot.
 */
package network

import app.analytics.SdkConfig
import com.posthog.PostHogEvent
import eventqueue.HttpStatusException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Posts event batches as JSON to "<host>/batch/"; a non-2xx reply throws HttpStatusException.
open class HttpTransport(val config: SdkConfig, val httpClient: OkHttpClient = OkHttpClient()) {
    fun send(events: List<PostHogEvent>) {
        // The body is an object with api_key and batch, and event timestamps use the serializer's
        // date pattern.
        val body = config.serializer().json.toJson(mapOf("api_key" to config.apiKey, "batch" to events))
        val request = Request.Builder().url("${config.host}/batch/")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // execute blocks the calling thread, use closes the response, and network errors surface
        // as IOException.
        httpClient.newCall(request).execute().use { if (!it.isSuccessful) throw HttpStatusException(it.code) }
    }
}

// Sends replay snapshots as "$snapshot" events.
class SnapshotSender(config: SdkConfig) : HttpTransport(config) {
    fun sendSnapshot(properties: Map<String, Any>) = send(listOf(PostHogEvent("\$snapshot", properties)))
}
