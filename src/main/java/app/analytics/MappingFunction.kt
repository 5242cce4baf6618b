/*
 * Maps one input to one output, chosen by kind. The kinds cover identity casts, text forms of
 * pairs and spans, reflection steps for walking a class's fields, Flutter intent capture, constant
 * values, and reads of SdkConfig, PostHogEvent and survey appearance properties. The function
 * works as a SwitchingFunction kind 7 target, where its result is discarded and only its effect
 * remains.
 */
package app.analytics

import android.content.Intent
import basics.ValuePair
import collections.ArrayBackedSequence
import com.posthog.PostHogEvent
import com.posthog.surveys.SurveyAppearancePosition
import com.posthog.surveys.SurveyAppearanceWidgetType
import config.ConfigHolder
import functions.PushCallback
import intents.IntentCapture
import ranges.Span
import replay.FieldFilters
import sequences.EmptySequenceValue
import java.lang.reflect.Field
import java.util.UUID

class MappingFunction(@JvmField val kind: Int) : PushCallback {
    override fun invoke(input: Any?): Any? = when (kind) {
        0 -> input as UUID
        1 -> {
            // The first value is truncated to Int and the second to Long, so a pair (3, 42.9)
            // gives "3:42".
            val pair = input as ValuePair<*, *>
            "${(pair.first as Number).toInt()}:${(pair.second as Number).toLong()}"
        }
        2 -> {
            val span = input as Span
            "${span.start}:${span.end}"
        }
        // This is null for Object, interfaces and primitive types.
        3 -> (input as Class<*>).superclass
        4 -> {
            val declaredFields = (input as Class<*>).declaredFields
            // A class with no declared fields gives the shared empty sequence; otherwise the array
            // is wrapped starting at index 0.
            if (declaredFields.isEmpty()) EmptySequenceValue.INSTANCE else ArrayBackedSequence(declaredFields, 0)
        }
        5 -> FieldFilters.matches(input as Field)
        6 -> {
            (input as Field).isAccessible = true
            Unit
        }
        7 -> true
        8 -> {
            val intent = input as Intent?
            val config = ConfigHolder.current
            // Capture runs only when a config exists, intent capture is on and an intent is
            // present; in every other case this kind does nothing.
            if (config != null && config.captureIntents && intent != null) {
                IntentCapture.capture(intent, AnalyticsClient.shared, config, true)
            }
            Unit
        }
        9 -> false
        10 -> (input as SdkConfig).captureEnabled
        11 -> (input as SdkConfig).trackingEnabled
        12 -> (input as SdkConfig).flushEnabled
        13 -> "snapshot"
        14 -> (input as PostHogEvent).isFatalExceptionEvent()
        15 -> (input as SdkConfig).optedOut
        16 -> (input as SdkConfig).remoteConfig.linkedFlag
        17 -> (input as SdkConfig).captureEnabled
        18 -> (input as SdkConfig).trackingEnabled
        19 -> (input as SdkConfig).flushEnabled
        20 -> "Event " + (input as PostHogEvent).event
        21 -> (input as PostHogEvent).isFatalExceptionEvent()
        22 -> (input as SdkConfig).remoteConfig.minDuration
        23 -> (input as SdkConfig).remoteConfig.triggers
        24 -> (input as SdkConfig).remoteConfig.sampleRate
        25 -> "log"
        26 -> (input as SdkConfig).optedOut
        27 -> (input as SurveyAppearancePosition).value
        // The reverse of kind 28: a survey position is built from its string value.
        28 -> SurveyAppearancePosition.fromValue(input as String)
        else -> (input as SurveyAppearanceWidgetType).value
    }
}
