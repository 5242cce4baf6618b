/*
 * Reads the native-crash exit records that earlier runs of the app left with the system and
 * reports each one as an "$exception" event through EventCapture, dropping those recorded while
 * the user was opted out. start checks the platform level, the process, the user lock and the
 * config flags, then claims the shared active flag. It then creates an executor, submits a
 * ScanTask and registers a clock-change receiver; stop tears these down and releases the flag.
 * captureNativeCrashes resolves each newer record and moves the stored lastCapturedTimestamp
 * forward. Opt-state updates go through runAsync onto a separate lazily created executor.
 */
package nativecrash

import compat.ReceiverCompat
import core.CrashLifecycle
import app.analytics.EventCapture
import core.IntervalFormatter
import factories.ExecutorFactory
import ordering.ExitInfoComparator
import persistence.OptOutStore
import persistence.ProcessRegistry
import receivers.TimeChangeReceiver
import sdkconfig.SdkConfig
import app.analytics.SdkDefaults
import tasks.ScanTask
import timing.TimedTask
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Process
import android.os.UserManager
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

public class NativeCrashHandler public constructor(
    context: Context,
    internal val config: SdkConfig,
) : CrashLifecycle {
    internal val context: Context = context

    /**
     * Volatile because stop may read it on a different thread from the one that ran start; it is
     * set only by an instance that won the shared active flag.
     */
    @Volatile
    private var running: Boolean = false

    private var executor: ExecutorService? = null
    private var postHog: EventCapture? = null
    private var timeChangeReceiver: TimeChangeReceiver? = null

    // Shared by all instances, so that only one crash scan is running at a time
    internal companion object {
        val active = AtomicBoolean(false)
    }

    private val storage: Lazy<OptOutStore> = lazy { OptOutStore(context) }
    private val executorFactory: ExecutorFactory = ExecutorFactory(6)
    private val clock: () -> Long = { System.currentTimeMillis() }
    private val lazyExecutor: Lazy<ExecutorService> = lazy(ExecutorFactory(7))

    /**
     * Only an enable reacts: it stops the pipeline when the person store disallows native crashes,
     * otherwise restarts with the last EventCapture given to start, if any.
     */
    override fun onOptChanged(enabled: Boolean) {
        if (enabled) {
            val personStore = config.personStore
            if (personStore == null || !personStore.enabled || !personStore.config.errorTracking.nativeCrashes) {
                stop()
                return
            }
            postHog?.let { start(it) }
        }
    }

    // The crash pipeline runs only in the main process, and only once the user has unlocked the device.
    public fun isMainProcessReady(): Boolean {
        // Below API level 31 this returns false, so the opt-state updates and the whole crash scan
        // are skipped on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val info = context.applicationInfo
        val mainPackage = info.processName ?: context.packageName
        if (Application.getProcessName() != mainPackage) return false

        val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager
        // A missing UserManager counts as unlocked.
        return userManager == null || userManager.isUserUnlocked
    }

    // Runs an opt-state update on the background executor; failures are passed to the failure handler.
    public fun runAsync(action: String, update: Function2<*, *, *>): Future<*>? {
        val onFailure = ReportFailure(0, this, action)
        return runCatching {
            // Returning null here means no Future is produced and nothing is submitted.
            if (!isMainProcessReady()) return@runCatching null
            val now = clock()
            lazyExecutor.value.submit(TimedTask(update, this, now, onFailure))
        }.onFailure(onFailure).getOrNull()
    }

    // Stores the clock offset of this process, which is later added to its crash timestamps
    public fun recordClockOffset() {
        val logger = config.logger
        runCatching {
            // The offset is the difference between the configured date provider and the system
            // clock; for example 1,050 minus 1,000 stores 50 for this pid.
            val offset = config.dateProvider.now() - clock()
            ProcessRegistry(context).recordOffset(Process.myPid(), offset)
        }.onFailure { e -> logger.log("Recording the clock offset failed: $e.") }
    }

    override fun start(postHog: EventCapture) {
        this.postHog = postHog
        // The opt-in update is queued before the readiness checks, and its Future, which may be
        // null, is handed to ScanTask.
        val optIn = runAsync("opt-in", OptStateUpdate(0))
        if (!isMainProcessReady()) return
        if (!config.errorTracking.nativeCrashes) return
        val personStore = config.personStore
        if (personStore == null || !personStore.enabled || !personStore.config.errorTracking.nativeCrashes) return
        // Only one instance in the process can win this flag; a loser returns with running still
        // false, so its stop skips the teardown.
        if (!active.compareAndSet(false, true)) return
        running = true
        runCatching {
            val pool = executorFactory()
            executor = pool
            pool.submit(ScanTask(this, optIn, postHog, 3))
            registerTimeChangeReceiver(context, pool)
        }.onFailure { e ->
            config.logger.log("Native crash scan could not be scheduled: $e.")
            // Both flags are reset so a later start can try again.
            running = false
            active.set(false)
        }
    }

    // Registers a receiver for changes of the system clock
    private fun registerTimeChangeReceiver(context: Context, pool: ExecutorService) {
        val receiver = TimeChangeReceiver(pool, this)
        val filter = IntentFilter(Intent.ACTION_TIME_CHANGED)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.register(context, receiver, filter)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }
            .onSuccess { timeChangeReceiver = receiver }
            .onFailure { e -> config.logger.log("Registering the time change receiver failed: $e.") }
    }

    override fun stop() {
        if (config.optOut) {
            // Queued on every stop with optOut set, even when this instance never started a scan.
            runAsync("opt-out", OptStateUpdate(1))
        }
        if (!running) return
        timeChangeReceiver?.let { receiver ->
            runCatching { context.unregisterReceiver(receiver) }.onFailure { e ->
                config.logger.log("Unregistering the time change receiver failed: $e.")
            }
        }
        timeChangeReceiver = null
        // shutdownNow interrupts the scan thread, which the loop in captureNativeCrashes checks
        // before each record; stop then waits at most one second for it to end.
        executor?.shutdownNow()
        try {
            executor?.awaitTermination(1, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt status that awaitTermination cleared.
            Thread.currentThread().interrupt()
        }
        running = false
        active.set(false)
    }

    public fun captureNativeCrashes(
        postHog: EventCapture,
        registry: ProcessRegistry,
        fallbackTimestamp: Long,
    ) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val preferences = SdkDefaults.preferences(context)
        val lastCapturedTimestamp = preferences.getLong("lastCapturedTimestamp", 0)

        // A pid of 0 and a maximum of 0 ask for the exit records of every process of this package.
        val exits = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 0)
        // The comparison is strict, so a record whose timestamp equals the stored one is not
        // scanned again.
        val records = exits.filter { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE && it.timestamp > lastCapturedTimestamp }
        val sorted = records.sortedWith(ExitInfoComparator(1))
        if (sorted.isEmpty()) return

        // Drops the opt-out intervals that ended before the last captured crash
        val store = storage.value
        synchronized(OptOutStore.lock) {
            val all = store.preferences.all
            val editor = store.preferences.edit()
            var changed = false
            for (key in OptOutStore.keysWithPrefix("optOutIntervals:", all)) {
                val intervals = OptOutStore.parseIntervals(all[key] as? String)
                // Only records newer than lastCapturedTimestamp are scanned, so an interval ending
                // at or before it can never match; with 25 stored, 10..20 is dropped and 10..30 is
                // kept.
                val kept = intervals.filter { it.last > lastCapturedTimestamp }
                if (kept.size != intervals.size) {
                    editor.putString(key, kept.joinToString(";", transform = IntervalFormatter(2)))
                    changed = true
                }
            }
            if (changed) {
                // Written only when some key lost an interval.
                editor.apply()
            }
        }

        // Collects the opt-out intervals; an opt-out that is still open lasts until now
        val now = clock()
        val opted = synchronized(OptOutStore.lock) {
            val all = store.preferences.all
            val intervals = ArrayList<LongRange>()
            for (key in OptOutStore.keysWithPrefix("optOutIntervals:", all)) {
                intervals.addAll(OptOutStore.parseIntervals(all[key] as? String))
            }
            val openSince = OptOutStore.keysWithPrefix("optOutSince:", all).mapNotNull { all[it] as? Long }
            // An open opt-out becomes a range up to now; the min and max keep the range valid when
            // the stored start is later than now, for example since 100 and now 80 give 80..100.
            intervals + openSince.map { since -> minOf(since, now)..maxOf(since, now) }
        }

        val applicationInfo = context.applicationInfo
        val directories = listOfNotNull(applicationInfo.nativeLibraryDir, applicationInfo.sourceDir, applicationInfo.dataDir) +
            (applicationInfo.splitSourceDirs?.toList().orEmpty())
        // Built from the native library, source and data directories plus any split APK
        // directories; the mapper is used to parse each tombstone.
        val mapper = ProcessRegistry(directories)

        var capturedCount = 0
        var skippedWhileOptedOut = 0
        for ((index, record) in sorted.withIndex()) {
            if (Thread.currentThread().isInterrupted) return
            when (val properties = resolveProperties(record, opted, mapper)) {
                // An unreadable tombstone ends the scan without moving the stored timestamp, so
                // this record and the later ones are scanned again next launch.
                false -> return
                Skipped -> skippedWhileOptedOut++
                null -> {}
                else -> {
                    // Uses the last offset recorded for the crashed pid, else the fallback; a
                    // record at 1,000 with offset 50 is reported at 1,050.
                    val offset = registry.offsets().lastOrNull { it.first == record.pid }?.second ?: fallbackTimestamp
                    val date = Date(record.timestamp + offset)
                    @Suppress("UNCHECKED_CAST")
                    val eventProperties = properties as Map<String, Any>
                    postHog.capture("\$exception", properties = eventProperties, timestamp = date)
                    capturedCount++
                }
            }
            val isLast = index == sorted.lastIndex
            val isSameTimestamp = !isLast && sorted[index + 1].timestamp == record.timestamp
            // The timestamp is saved only after the last of adjacent records sharing it, since a
            // saved value excludes every record with that timestamp; for 5, 5, 9 it saves 5 after
            // the second record, then 9.
            if (!isLast && isSameTimestamp) continue
            preferences.edit().putLong("lastCapturedTimestamp", record.timestamp).commit()
        }

        // The last count also includes records with no trace stream, an oversized one or an
        // unparseable one; 5 records with 3 captured and 1 opted out leave 1.
        config.logger.log("Captured $capturedCount native crash record(s) from previous runs ($skippedWhileOptedOut record(s) dropped as recorded while opted out, ${sorted.size - capturedCount - skippedWhileOptedOut} record(s) skipped without a readable tombstone).")
    }

    // Returns the event properties of a record, [Skipped] when it was recorded while opted out,
    // false when its tombstone could not be read, or null when there is nothing to report.
    private fun resolveProperties(
        record: ApplicationExitInfo,
        opted: List<LongRange>,
        mapper: ProcessRegistry,
    ): Any? {
        val recordedAt = record.timestamp
        // Ranges include both ends, so a crash exactly at the start or end of an opt-out is
        // dropped.
        if (opted.any { recordedAt in it }) {
            config.logger.log("Skipping a native crash recorded while opted out.")
            return Skipped
        }
        val bytes = runCatching { record.traceInputStream?.use { it.readBounded(16 * 1024 * 1024) } }
            .onFailure { e -> config.logger.log("Reading a tombstone failed, retrying on the next launch: $e.") }
            .getOrElse { return false }
        // Null when the record has no trace stream or the tombstone exceeded 16 MiB.
        if (bytes == null) {
            return null
        }
        // A parse failure yields null, so the record is skipped but the stored timestamp still
        // moves past it.
        return runCatching { mapper.parseTombstone(bytes.toString(Charsets.UTF_8)) }
            .onFailure { e -> config.logger.log("Skipping a tombstone that could not be parsed: $e.") }
            .getOrNull()
    }

    // Reads the whole stream, or returns null as soon as it holds more than [maxBytes].
    private fun InputStream.readBounded(maxBytes: Int): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = read(buffer)
            if (n == -1) break
            total += n
            // The limit is checked before writing, so the buffer never holds more than maxBytes;
            // with full 16 KiB reads, read 1,025 brings the total to 16,793,600 and returns null.
            if (total > maxBytes) {
                config.logger.log("Skipping a tombstone larger than $maxBytes bytes.")
                return null
            }
            output.write(buffer, 0, n)
        }
        return output.toByteArray()
    }

    // Marks a record that was dropped because it was recorded while opted out
    private object Skipped
}
