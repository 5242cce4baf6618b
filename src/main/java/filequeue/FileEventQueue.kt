/*
 * Persists queued events as JSON entries in one version-2 queue file. EventQueue's store, peek and
 * drop become appending, reading the head and removing heads, and each change rewrites the file.
 */
package filequeue

import app.analytics.SdkConfig
import com.posthog.PostHogEvent
import eventqueue.EventQueueFile
import events.EventQueue
import network.HttpTransport
import records.QueuedEvent
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Keeps events as JSON entries of a queue file "<storagePrefix>.queue" in the folder.
class FileEventQueue(
    config: SdkConfig,
    folder: File,
    api: HttpTransport = HttpTransport(config),
    executor: ExecutorService = Executors.newSingleThreadExecutor(),
) : EventQueue(config, api, executor) {
    /**
     * In strict mode, construction throws IOException when an existing file holds another version.
     * With sync off, writes are not forced to disk.
     */
    val file = EventQueueFile(File(folder, "${config.storagePrefix}.queue"), 2, true, false)
    private val json get() = config.serializer().json

    override fun store(event: PostHogEvent) = file.add(json.toJson(event).toByteArray())
    /**
     * Only the first max entries are parsed. An entry Gson cannot read throws, and flush logs the
     * error and keeps every event.
     */
    override fun peek(max: Int) = file.entries.take(max).map { json.fromJson(String(it), PostHogEvent::class.java) }
    /**
     * Each removal rewrites the whole file, so dropping 3 events writes it 3 times.
     */
    override fun drop(count: Int) = repeat(count) { file.removeHead() }
}

// Stores one event in the queue.
class FileQueueTask(val queue: FileEventQueue, val event: QueuedEvent, val kind: Int) : Runnable {
    /**
     * Goes through EventQueue.add, so it takes the same lock as flush.
     */
    override fun run() = queue.add(event)
}
