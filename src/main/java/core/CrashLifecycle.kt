package core

import app.analytics.EventCapture

// A crash reporter that the SDK starts with its event sink, stops, and tells of opt changes.
interface CrashLifecycle {
    fun start(postHog: EventCapture)
    fun stop()
    fun onOptChanged(enabled: Boolean)
}

// Writes a range as "first..last", the text OptOutStore.parseIntervals reads back.
class IntervalFormatter(val kind: Int) : (LongRange) -> CharSequence {
    override fun invoke(range: LongRange): CharSequence = "${range.first}..${range.last}"
}
