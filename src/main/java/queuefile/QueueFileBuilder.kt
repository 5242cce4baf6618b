package queuefile

import eventqueue.EventQueueFile
import java.io.File

// Opens an EventQueueFile of the given format version; sync forces each rewrite to disk.
class QueueFileBuilder(val file: File, val version: Int, val sync: Boolean) {
    var strictMode = false

    fun build() = EventQueueFile(file, version, strictMode, sync)
}
