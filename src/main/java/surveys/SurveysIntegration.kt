package surveys

import android.content.Context
import app.analytics.SdkConfig

// Surveys set up for config in context; GuardedSupplier kind 3 finds its UI delegate.
class SurveysIntegration(val config: SdkConfig, val context: Context)
