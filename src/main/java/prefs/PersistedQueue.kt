package prefs

import android.content.SharedPreferences
import java.util.ArrayDeque

// A string queue saved under key in preferences, each item followed by separator.
class PersistedQueue(val preferences: SharedPreferences, val key: String, val separator: String) {
    val items = ArrayDeque<String>()
}
