package lifecycle

import app.analytics.SdkConfig

// Tracks activities with the given config and clock.
class ActivityTracker(val config: SdkConfig, val dateProvider: SdkConfig.DateProvider)
