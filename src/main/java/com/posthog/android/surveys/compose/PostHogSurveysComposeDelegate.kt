package com.posthog.android.surveys.compose

import android.content.Context
import com.posthog.surveys.PostHogSurveysDelegate

// The Compose surveys delegate, found by name.
class PostHogSurveysComposeDelegate(val context: Context) : PostHogSurveysDelegate
