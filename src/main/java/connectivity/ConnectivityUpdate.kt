package connectivity

import android.net.ConnectivityManager
import channel.EventEmitter

// A network change to report to the event sink.
class ConnectivityUpdate(val sink: EventEmitter, val monitor: Monitor) {
    class Monitor(val connectivityManager: ConnectivityManager)
}
