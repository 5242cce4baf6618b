/*
 * Exercises the event pipeline against a MockWebServer: a file queue storing and sending, a memory
 * queue keeping a failed batch, beforeSend error logging, header lookup, snapshot sending, and
 * legacy file flushing offline, online and on HTTP errors. Every test queues server responses
 * before triggering a send. body() then reads the request and checks its path. logs collects each
 * logger message, so tests compare exact lists.
 */
package events

import app.analytics.AnalyticsClient
import app.analytics.GuardedSupplier
import app.analytics.SdkConfig
import app.analytics.SwitchingFunction
import app.analytics.SwitchingSupplier
import app.dispatch.DispatchRunnable
import com.posthog.PostHogEvent
import config.AndroidSdkConfig
import device.NetworkStatus
import eventqueue.EventQueueFile
import eventqueue.LegacyEventFlusher
import filequeue.FileEventQueue
import memqueue.MemoryEventQueue
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import network.SnapshotSender
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import records.QueuedEvent
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class EventPipelineTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Started at construction, because config needs the server's URL; closed after each test in
     * stop.
     */
    private val server = MockWebServer().apply { start() }
    private val logs: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val config = AndroidSdkConfig("key", server.url("").toString().trimEnd('/')).apply {
        logger = SdkConfig.Logger { logs.add(it) }
    }

    @After fun stop() = server.close()

    /**
     * Waits up to five seconds; the !! fails the test if no request arrives, and every request
     * must be to /batch/.
     */
    private fun body(): String = server.takeRequest(5, TimeUnit.SECONDS)!!.let {
        assertEquals("/batch/", it.url.encodedPath)
        it.body!!.utf8()
    }
    /**
     * Serializes an event with the config's own serializer; legacyFile entries are written in this
     * form.
     */
    private fun json(name: String) = config.serializer().json.toJson(PostHogEvent(name))
    /**
     * Opens the file as format version 2, strict and without sync, and counts its entries.
     */
    private fun queued(file: File) = EventQueueFile(file, 2, true, false).size

    @Test fun fileQueueStoresEventThenSendsBatch() {
        val queue = FileEventQueue(config, tmp.root)
        // Kind 3 adds the event to the file queue; the empty submit below waits until the queue's
        // executor has handled it.
        SwitchingFunction(queue, 3).invoke(QueuedEvent(PostHogEvent("opened")))
        queue.executor().submit {}.get()
        assertEquals(1, queued(queue.file.file))
        server.enqueue(MockResponse())
        // Kind 7 flushes the file queue with an empty EventBatch, answered by the queued success
        // response.
        SwitchingSupplier(7, queue, EventBatch()).invoke()
        val sent = body()
        assertTrue(sent.contains("\"api_key\":\"key\"") && sent.contains("opened"))
        queue.executor().submit {}.get()
        // After a successful send, the stored entry is gone.
        assertEquals(0, queued(queue.file.file))
    }

    @Test fun memoryQueueKeepsFailedBatchAndFlushRequestSendsIt() {
        val client = AnalyticsClient(config)
        client.capture("a")
        client.capture("b")
        server.enqueue(MockResponse(code = 500))
        server.enqueue(MockResponse())
        // EventBatch(1) limits this send to one event, so "b" is absent; the 500 reply leaves both
        // events queued.
        SwitchingSupplier(8, client.queue, EventBatch(1)).invoke()
        assertFalse(body().contains("\"b\""))
        client.queue.executor().submit {}.get()
        assertEquals(2, client.queue.events.size)
        val executor = Executors.newSingleThreadExecutor()
        // Kind 6 runs the FlushRequest on the given executor; this retry sends both events and
        // gets the 200 reply.
        SwitchingSupplier(6, executor, FlushRequest(client.queue)).invoke()
        assertTrue(body().let { it.contains("\"a\"") && it.contains("\"b\"") })
        executor.submit {}.get()
        assertEquals(0, client.queue.events.size)
        // Only the failed flush is logged, with the exception class and status.
        assertEquals(listOf("Flushing events failed: eventqueue.HttpStatusException: HTTP status 500."), logs)
    }

    @Test fun beforeSendErrorHeaderLookupAndClients() {
        // Kind 0 logs only the exception's simple class name, so the message "secret" never
        // reaches the log.
        SwitchingFunction(AnalyticsClient(config), 0).invoke(IllegalStateException("secret"))
        assertEquals(listOf("Error in beforeSend function: IllegalStateException"), logs)
        // Kind 4 finds a header name regardless of case and returns the map's own spelling of the
        // key.
        assertEquals("Content-Type", SwitchingFunction(mapOf("Content-Type" to "x"), 4).invoke("content-type"))
        // GuardedSupplier kind 0 builds a SnapshotSender from config; kind 7 derives an
        // OkHttpClient from it with connection retry off, while the sender's client keeps retry
        // on.
        val sender = GuardedSupplier(config, 0).invoke() as SnapshotSender
        val client = GuardedSupplier(sender, 7).invoke() as OkHttpClient
        assertFalse(client.retryOnConnectionFailure)
        assertTrue(sender.httpClient.retryOnConnectionFailure)
        server.enqueue(MockResponse())
        sender.sendSnapshot(mapOf("frame" to 1))
        assertTrue(body().contains("\$snapshot"))
    }

    /**
     * Writes each entry as raw bytes into events.tmp in the legacy folder, with batches capped at
     * two.
     */
    private fun legacyFile(vararg entries: String) = File(tmp.root, "events.tmp").also { file ->
        config.legacyFolder = tmp.root.path
        config.maxBatchSize = 2
        EventQueueFile(file, 2, true, false).apply { entries.forEach { add(it.toByteArray()) } }
    }

    @Test fun legacyQueueKeptOfflineThenSentInBatches() {
        // Four entries, one unreadable: offline, nothing is removed. Online, the bad entry is
        // dropped and the rest go out as a batch of two, then one.
        val file = legacyFile(json("a"), "not json{", json("b"), json("c"))
        config.networkStatus = NetworkStatus { false }
        // Kind 12 runs one legacy flush on the calling thread.
        DispatchRunnable(LegacyEventFlusher(config), 12).run()
        assertEquals(4, queued(file))
        config.networkStatus = NetworkStatus { true }
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        DispatchRunnable(LegacyEventFlusher(config), 12).run()
        assertTrue(body().let { it.contains("\"a\"") && it.contains("\"b\"") })
        assertTrue(body().contains("\"c\""))
        assertEquals(0, queued(file))
        // Two batches mean exactly two requests; the unreadable entry sends nothing.
        assertEquals(2, server.requestCount)
        assertEquals("Network isn't connected.", logs[0])
        assertTrue(logs[1].startsWith("Dropping unreadable legacy event: com.google.gson.JsonSyntaxException"))
    }

    @Test fun legacyHttpErrorRemovesBatchAndEndsFlush() {
        val file = legacyFile(json("a"), json("b"), json("c"))
        server.enqueue(MockResponse(code = 500))
        DispatchRunnable(LegacyEventFlusher(config), 12).run()
        // With three entries and batches of two, the failed first batch is still removed and the
        // flush stops, leaving one entry after one request.
        assertEquals(1, queued(file))
        assertEquals(1, server.requestCount)
        assertEquals(listOf("Flushing legacy events failed: eventqueue.HttpStatusException: HTTP status 500."), logs)
    }
}
