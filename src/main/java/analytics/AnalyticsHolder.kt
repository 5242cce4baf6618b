package analytics

import com.google.android.gms.internal.measurement.o3

// Holds the analytics whose client (a) applies the calls it is given.
class AnalyticsHolder {
    val analytics = Analytics()

    class Analytics { val a = Client() }

    class Client {
        @Volatile var value: Long? = null
        fun a(call: o3) { value = call.value }
    }
}
