package config

import app.analytics.SdkConfig

// The Android settings: the shared ones plus deep-link intent capture.
open class AndroidSdkConfig(apiKey: String = "", host: String = "") : SdkConfig(apiKey, host) {
    var captureIntents = false
}
