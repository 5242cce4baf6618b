package integrations

import app.analytics.SdkConfig

// Activity tracking set up for config; owner is the core config whose clock is used.
class ActivityIntegration(val config: SdkConfig, val owner: SdkConfig)
