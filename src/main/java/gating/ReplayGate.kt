package gating

import app.analytics.SdkConfig

// Decides, through GuardedSupplier kind 4, whether replay may start.
class ReplayGate(val config: SdkConfig)
