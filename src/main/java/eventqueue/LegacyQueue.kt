package eventqueue

import analyticsconfig.AndroidAnalyticsConfig
import com.google.gson.reflect.TypeToken
import com.posthog.PostHogEvent
import network.HttpTransport
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

// The on-disk queue: a 4-byte format version, then per entry a 4-byte length and its bytes.
// Entries are held in memory and the file is rewritten on every change.
class EventQueueFile(val file: File, val version: Int, strict: Boolean, private val sync: Boolean) {
    internal val entries = ArrayList<ByteArray>()
    val size: Int get() = entries.size

    init {
        if (file.exists()) {
            val buf = ByteBuffer.wrap(file.readBytes())
            if (buf.hasRemaining()) {
                val found = buf.int
                // Strict mode refuses a file written in another format version.
                if (strict && found != version) throw IOException("Unsupported queue file version $found.")
            }
            while (buf.hasRemaining()) entries.add(ByteArray(buf.int).also { buf.get(it) })
        }
    }

    fun add(bytes: ByteArray) {
        entries.add(bytes)
        save()
    }

    // Throws NoSuchElementException when the queue is empty.
    fun removeHead() {
        if (entries.isEmpty()) throw NoSuchElementException()
        entries.removeAt(0)
        save()
    }

    internal fun removeAt(index: Int) {
        entries.removeAt(index)
        save()
    }

    fun close() {}

    private fun save() = FileOutputStream(file).use { out ->
        DataOutputStream(out).run {
            writeInt(version)
            entries.forEach { writeInt(it.size); write(it) }
            flush()
        }
        if (sync) out.fd.sync()
    }
}

// Walks the queue from the head; remove() drops the entry last returned.
class EventQueueIterator(private val queue: EventQueueFile) : MutableIterator<ByteArray> {
    private var index = 0
    override fun hasNext() = index < queue.size
    override fun next(): ByteArray = queue.entries.getOrNull(index++) ?: throw NoSuchElementException()
    override fun remove() = queue.removeAt(--index)
}

class EventTypeToken : TypeToken<PostHogEvent>()

class HttpStatusException(val statusCode: Int) : IOException("HTTP status $statusCode")

// Flushes the legacy queue file (see DispatchRunnable 12) through the api.
class LegacyEventFlusher(val config: AndroidAnalyticsConfig, val api: HttpTransport = HttpTransport(config)) {
    // An unreadable entry is logged and dropped, so it is never counted among the sent heads
    // and the flush loop ends once the queue is empty.
    fun handleReadFailure(iterator: MutableIterator<ByteArray>, error: Throwable?) {
        config.logger.log("Dropping unreadable legacy event: $error.")
        iterator.remove()
    }
}
