package eventqueue

import com.google.gson.Gson
import com.google.gson.GsonBuilder

// Reads and writes queued events as JSON.
class EventSerializer {
    val json: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()
}
