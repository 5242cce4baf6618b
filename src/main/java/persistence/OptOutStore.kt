package persistence

import android.content.Context
import android.content.SharedPreferences
import app.analytics.SdkDefaults

// Opt-out state per process: "optOutSince:<pid>" (a Long) while opted out, and
// "optOutIntervals:<pid>" holding closed intervals as "first..last" joined by ";".
class OptOutStore(context: Context) {
    val preferences: SharedPreferences = SdkDefaults.preferences(context)

    companion object {
        val lock = Any()

        fun keysWithPrefix(prefix: String, all: Map<String, *>): List<String> = all.keys.filter { it.startsWith(prefix) }

        fun parseIntervals(text: String?): List<LongRange> = text.orEmpty().split(';').filter { it.isNotEmpty() }.map {
            it.substringBefore("..").toLong()..it.substringAfter("..").toLong()
        }
    }
}
