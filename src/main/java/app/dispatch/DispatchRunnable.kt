/*
 * Bundles many small, unrelated background and UI tasks into one Runnable: the integer given at
 * construction picks which task runs, and the target object is cast to the type that task expects.
 * The tasks cover push token registration, flushing a legacy on-disk event queue, persisting user
 * metadata, serial task execution, connectivity reporting, lifecycle event dispatch and activity
 * relaunch. Each run uses only its own target plus a few static fields read in cases 1, 9 and 26.
 * The serial executor case schedules a new instance of this class with the same index to drain its
 * queue one task at a time.
 */
package app.dispatch

import analyticsconfig.AndroidAnalyticsConfig
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.analytics.AnalyticsConfig
import app.analytics.KeysMapSnapshot
import callbacks.CallbackHolder
import capabilities.CapabilityMapper
import channel.EventEmitter
import channel.MethodChannelHandle
import channel.ReplyCallback
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.posthog.PostHogEvent
import common.FirebaseIntegration
import componenthost.ComponentHost
import componenthost.PendingRunnable
import connectivity.ConnectivityUpdate
import createselector.CreateSelectorLauncher
import delayed.DelayedAction
import delayed.DelayedStarter
import device.DeviceContext
import device.NetworkStatus
import device.PushTokenCallback
import device.PushTokenListener
import device.PushTokenRegistrar
import embedding.EngineRef
import eventqueue.EventQueueFile
import eventqueue.EventQueueIterator
import eventqueue.EventSerializer
import eventqueue.EventTypeToken
import eventqueue.HttpStatusException
import eventqueue.LegacyEventFlusher
import files.FileUtils
import firebasecore.FirebaseAppHandle
import getselector.GetSelectorLauncher
import installations.InstallationsClient
import messaging.IntentTimeout
import metadata.UserData
import metadatafiles.KeyValues
import nativecrash.NativeCrashHandler
import pending.PendingQueue
import platform.Dispatcher
import prefs.PersistedQueue
import queued.QueuedItem
import queuefile.QueueFileBuilder
import relaunch.ActivityRelauncher
import relaunch.RelaunchCallbacks
import runnables.IndexedRunnable
import selectorerrors.SelectorLaunchException
import serial.SerialExecutor
import surveys.SurveysBridge
import taskexec.TaskExecutor
import ui.PendingViewRemoval
import views.DeferredView
import work.WorkRunner
import workdispatch.WorkDispatchRunnable
import workexec.SerialTaskExecutor
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.lang.reflect.Method
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicMarkableReference

/**
 * The caller must pair each index with a target of the matching type, since run() casts without
 * checking and a mismatch throws ClassCastException only when the runnable executes.
 */
class DispatchRunnable(@JvmField val target: Any, @JvmField val caseIndex: Int) : Runnable {
    override fun run() {
        when (caseIndex) {
            0 -> (target as ReplyCallback).reply()
            1 -> {
                val crashHandler: NativeCrashHandler = target as NativeCrashHandler
                crashHandler.recordClockOffset()
            }
            2 -> {
                val view: View = (target as PendingViewRemoval).view
                val parent: ViewParent? = view.parent
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
            3 -> {
                val deviceContext: DeviceContext = target as DeviceContext
                try {
                    // Any failure in the lookup is swallowed, so the operator name keeps whatever
                    // value it had, but the in-progress flag is still cleared below.
                    val context: Context = deviceContext.context
                    val systemService: Any? = context.getSystemService(Context.TELEPHONY_SERVICE)
                    val telephonyManager: TelephonyManager? = if (systemService is TelephonyManager) systemService else null
                    var operatorName: String? = null
                    if (telephonyManager != null) {
                        val networkOperatorName: String? = telephonyManager.networkOperatorName
                        // An empty operator name is stored as null, so a device with no network
                        // operator and one whose TelephonyManager is unavailable look the same.
                        if (!networkOperatorName.isNullOrEmpty()) {
                            operatorName = networkOperatorName
                        }
                    }
                    deviceContext.networkOperatorName = operatorName
                } catch (ignored: Throwable) {}
                // Cleared outside the try so that a failed lookup does not leave the flag stuck at
                // true and block later lookups.
                deviceContext.lookupInProgress.set(false)
            }
            4 -> {
                val registrar: PushTokenRegistrar = target as PushTokenRegistrar
                val integration: FirebaseIntegration = registrar.integration
                val onComplete: PushTokenCallback = PushTokenCallback(registrar, 0)
                val config: AnalyticsConfig = integration.config

                try {
                    // Probing for the messaging class by name lets the app run without the
                    // Firebase Messaging dependency; each early return below ends registration
                    // without calling onComplete.
                    Class.forName(integration.messagingClassName)
                }
                catch (throwable: Throwable) {
                    config.logger.log("Firebase Messaging not found on the classpath, skipping push token registration.")
                    return
                }

                val firebaseApp: FirebaseAppHandle

                try {
                    // An IllegalStateException here is taken to mean no default Firebase app
                    // exists, which is logged separately from other failures.
                    firebaseApp = FirebaseAppHandle.getInstance()
                } catch (exception: IllegalStateException) {
                    config.logger.log("Firebase is not initialized, skipping push token registration: ${exception}.")
                    return
                } catch (throwable: Throwable) {
                    config.logger.log("Failed to read Firebase project id, skipping push token registration: ${throwable}.")
                    return
                }

                val firebaseProjectId: String?

                try {
                    firebaseApp.ensureActive()
                    firebaseProjectId = firebaseApp.options.projectId
                } catch (throwable: Throwable) {
                    config.logger.log("Failed to read Firebase project id, skipping push token registration: ${throwable}.")
                    return
                }

                // A blank id such as "  " is treated the same as a missing one.
                if (firebaseProjectId == null || firebaseProjectId.isBlank()) {
                    config.logger.log("Firebase project id is missing, skipping push token registration.")
                    return
                }

                var isInstallationIdEnabled = true

                try {
                    firebaseApp.ensureActive()
                    val applicationContext: Context = firebaseApp.applicationContext
                    val metaData = Dispatcher.applicationInfo(applicationContext).metaData
                    // The manifest flag defaults to false, so an app that does not declare it, or
                    // has no metadata bundle at all, registers the FCM token instead of the
                    // installation ID.
                    if (metaData == null || !metaData.getBoolean("firebase_messaging_installation_id_enabled", false)) {
                        isInstallationIdEnabled = false
                    }
                } catch (throwable: Throwable) {
                    config.logger.log("Failed to read firebase_messaging_installation_id_enabled, assuming FCM token registration: ${throwable}.")
                    isInstallationIdEnabled = false
                }

                try {
                    when {
                        // The label passed to the listener is the only thing that tells it which
                        // kind of identifier the task yields.
                        isInstallationIdEnabled -> {
                            val task: Task<String> = InstallationsClient.getInstance(firebaseApp).getId()
                            task.addOnCompleteListener(
                                PushTokenListener(
                                    onComplete,
                                    firebaseProjectId,
                                    integration,
                                    "Firebase Installation ID",
                                ),
                            )
                        }
                        else -> {
                            val task: Task<String> = FirebaseMessaging.getInstance().token
                            task.addOnCompleteListener(
                                PushTokenListener(
                                    onComplete,
                                    firebaseProjectId,
                                    integration,
                                    "push token",
                                ),
                            )
                        }
                    }
                } catch (throwable: Throwable) {
                    // Catches synchronous failures from obtaining the client or starting the task;
                    // failures of the task itself reach the listener instead.
                    config.logger.log("Failed to request Firebase push token: ${throwable}.")
                }
            }
            5 -> {
                val callbackHolder: CallbackHolder = target as CallbackHolder
                callbackHolder.callback.invoke()
            }
            6 -> {
                val delayedStarter: DelayedStarter = target as DelayedStarter
                // Blocks whichever thread runs this for 750 ms before starting, so it should not
                // be posted to the main thread.
                Thread.sleep(750)
                delayedStarter.start()
            }
            7 -> {
                val delayedAction: DelayedAction = target as DelayedAction
                delayedAction.invoke()
            }
            8 -> {
                val surveysBridge: SurveysBridge = target as SurveysBridge
                val channel: MethodChannelHandle? = surveysBridge.channel
                // When no channel is attached the request is dropped rather than queued.
                channel?.call("hideSurveys", null, null)
            }
            9 -> {
                val completionTarget: CompletionTarget = target as CompletionTarget
                completionTarget.complete(null)
            }
            10 -> {
                val userData: UserData = target as UserData
                // The mark means the user id changed since the last write; testing and clearing it
                // under the reference's monitor ensures a change is written once even if two of
                // these runs overlap.
                val markableReference: AtomicMarkableReference<String?> = userData.userIdRef
                var userId: String? = null
                val changed = synchronized(markableReference) {
                    if (markableReference.isMarked) {
                        userId = markableReference.reference
                        markableReference.set(userId, false)
                        true
                    } else {
                        false
                    }
                }
                // Example: a user id set to "u1" marks the reference; the first run writes "u1"
                // and unmarks it, and a second run with no new change finds the mark clear and
                // skips the disk write.
                if (changed) {
                    userData.store.writeUserId(userData.sessionId, userId)
                }
            }
            11 -> {
                val keysMap: KeysMapSnapshot = target as KeysMapSnapshot
                keysMap.pendingWrite.set(null)
                val keys = synchronized(keysMap) {
                    val markableReference: AtomicMarkableReference<KeyValues> = keysMap.keysRef
                    if (markableReference.isMarked) {
                        val keyValues: KeyValues = markableReference.reference
                        // The values are copied under the key map's own lock and wrapped
                        // read-only, so the file write below works on a stable snapshot outside
                        // every lock.
                        val copy = synchronized(keyValues) {
                            Collections.unmodifiableMap(HashMap(keyValues.values))
                        }
                        // The mark is cleared with the same reference, so only the dirty flag
                        // changes and the key map object is kept.
                        markableReference.set(markableReference.reference, false)
                        copy
                    } else {
                        null
                    }
                }
                if (keys != null) {
                    val owner: UserData = keysMap.owner
                    owner.store.writeKeys(
                        owner.sessionId,
                        keys,
                        keysMap.internalKeys,
                    )
                }
            }
            12 -> {
                val flusher: LegacyEventFlusher = target as LegacyEventFlusher
                val config: AndroidAnalyticsConfig = flusher.config
                val networkStatus: NetworkStatus? = config.networkStatus
                // A null network status is treated as connected, so the flush is skipped only when
                // a status object reports no connection.
                if (networkStatus != null && !networkStatus.isConnected()) {
                    config.logger.log("Network isn't connected.")
                    return
                }
                val legacyFolder: String? = config.legacyFolder
                if (legacyFolder != null) {
                    val old: File = File(legacyFolder)
                    val legacyFile: File =
                        File(old, "${config.storagePrefix}.tmp")
                    val hasLegacyFile: Boolean =
                        FileUtils.fileExists(
                            config,
                            legacyFile,
                        )
                    if (hasLegacyFile) {
                        var queueFile: EventQueueFile? = null
                        try {
                            val builder: QueueFileBuilder =
                                QueueFileBuilder(
                                    legacyFile,
                                    2,
                                    false,
                                )
                            // Strict mode is set before build(), so it applies when the queue file
                            // is opened.
                            builder.strictMode = true
                            val openedQueue: EventQueueFile = builder.build()
                            queueFile = openedQueue

                            // Each pass of this loop builds and sends at most one batch, then
                            // removes the sent entries from the head before the next pass re-reads
                            // the queue.
                            while (openedQueue.size != 0) {
                                val batch: MutableList<PostHogEvent> =
                                    mutableListOf()

                                // Counts only entries that parsed into events; unreadable entries
                                // go to handleReadFailure and are not included in the number of
                                // heads removed after sending.
                                var count = 0
                                val iterator: EventQueueIterator = EventQueueIterator(openedQueue)
                                while (iterator.hasNext()) {
                                    val bytes: ByteArray =
                                        iterator.next()
                                    try {
                                        val inputStream: ByteArrayInputStream = ByteArrayInputStream(bytes)
                                        inputStream.use { stream: ByteArrayInputStream ->
                                            val serializer: EventSerializer = config.serializer()
                                            val reader: BufferedReader =
                                                BufferedReader(
                                                    InputStreamReader(stream, Charsets.UTF_8),
                                                    DEFAULT_BUFFER_SIZE,
                                                )
                                            val event: PostHogEvent? =
                                                serializer.json.fromJson(reader, EventTypeToken().type)
                                            if (event != null) {
                                                batch.add(event)
                                                count++
                                            } else {
                                                flusher.handleReadFailure(iterator, null)
                                            }
                                        }
                                    } catch (e: Throwable) {
                                        flusher.handleReadFailure(iterator, e)
                                    }

                                    // Example: with maxBatchSize 50 and 120 queued entries, the
                                    // first pass stops after 50 parsed events, leaving the
                                    // remaining entries for later passes.
                                    if (batch.size >= config.maxBatchSize) {
                                        break
                                    }
                                }

                                if (batch.isEmpty()) {
                                    continue
                                }

                                // Sent events are removed; on failure only when the error is not a transient network one
                                var removeEvents = true
                                try {
                                    flusher.api.send(batch)
                                } catch (httpError: HttpStatusException) {
                                    // Example: a 404 or 503 response removes the batch, while a
                                    // status below 400, such as a redirect, keeps it for a later
                                    // flush.
                                    removeEvents = httpError.statusCode >= 400
                                    throw httpError
                                } catch (ioError: IOException) {
                                    // The "Canceled" case compares the message exactly, so a
                                    // message with any other wording counts as a non-network error
                                    // and the batch is removed.
                                    val isNetworkError: Boolean =
                                        ioError is SocketTimeoutException ||
                                            ioError is UnknownHostException ||
                                            ioError.message?.contentEquals("Canceled") == true ||
                                            ioError is InterruptedIOException
                                    removeEvents = !isNetworkError
                                    // Errors are rethrown after the finally block has done any
                                    // removal, so the outer catch logs them and ends the flush for
                                    // this run.
                                    throw ioError
                                } finally {
                                    if (removeEvents && count > 0) {
                                        // Removes one head entry per parsed event, starting from
                                        // the front of the queue.
                                        for (removed in 1..count) {
                                            try {
                                                openedQueue.removeHead()
                                            } catch (e: NoSuchElementException) {
                                                FileUtils.deleteFile(legacyFile, config)
                                                break
                                            } catch (e: Throwable) {
                                                config.logger.log("Error deleting file: ${e}.")
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            config.logger.log("Flushing legacy events failed: ${e}.")
                        } finally {
                            try {
                                // The queue is closed even when opening or flushing failed; a null
                                // queueFile means build() never returned.
                                queueFile?.close()
                            } catch (ignored: Throwable) {}
                        }
                    }
                }
            }
            13 -> {
                val launcher: GetSelectorLauncher = target as GetSelectorLauncher
                // Both selector launchers report the same error, which suggests the launch was
                // attempted from a context that is not an Activity.
                launcher.callback().onError(
                    SelectorLaunchException(
                        "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.",
                    ),
                )
            }
            14 -> {
                val launcher: CreateSelectorLauncher = target as CreateSelectorLauncher
                launcher.callback().onError(
                    SelectorLaunchException(
                        "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.",
                    ),
                )
            }
            15 -> {
                val pendingQueue: PendingQueue = target as PendingQueue
                val items: ArrayList<QueuedItem> = pendingQueue.items
                // Items run in order from the front and are removed only after their action
                // returns, so an action that throws stays at the head; a non-null blocker, which
                // an action may set, stops the loop and leaves the rest queued.
                while (!items.isEmpty() && pendingQueue.blocker == null) {
                    items[0].action.run()
                    items.removeAt(0)
                }
            }
            16 -> {
                val owner: ProcessLifecycleOwner = target as ProcessLifecycleOwner
                val registry: LifecycleRegistry = owner.registry
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // The ON_STOP branch also requires the flag that the branch above sets, so a run
                // in which resumedCounter is not 0 dispatches ON_STOP only if that flag was
                // already true.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            17 -> {
                val update: ConnectivityUpdate = target as ConnectivityUpdate
                val sink: EventEmitter = update.sink
                // Reports the capabilities of whichever network is active when this runs, not of
                // the network that caused the update.
                val connectivityManager: ConnectivityManager = update.monitor.connectivityManager
                sink.emit(
                    CapabilityMapper.describe(
                        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork),
                    ),
                )
            }
            18 -> {
                val pendingRunnable: PendingRunnable = target as PendingRunnable
                val runnable: Runnable? = pendingRunnable.runnable
                if (runnable != null) {
                    // The stored runnable is cleared only after it returns, so if it throws, it
                    // stays stored and can run again on a later dispatch.
                    runnable.run()
                    pendingRunnable.runnable = null
                }
            }
            19 -> {
                val componentHost: ComponentHost = target as ComponentHost
                ComponentHost.dispatchPending(componentHost)
            }
            20 -> {
                (target as io.flutter.plugin.platform.j_2).d(false)
            }
            21 -> {
                val serialExecutor: SerialExecutor = target as SerialExecutor
                val executor: Executor = serialExecutor.executor
                val taskQueue: ConcurrentLinkedQueue<Runnable> = serialExecutor.queue
                val isRunning: AtomicBoolean = serialExecutor.running
                // The compare-and-set lets only one run at a time take a task; a run that finds
                // the flag already set returns without polling, leaving the task for the active
                // run's follow-up.
                if (isRunning.compareAndSet(false, true)) {
                    try {
                        // Exactly one task is taken per run, so a long queue is drained through
                        // repeated executor submissions instead of one blocking loop.
                        val task: Runnable? = taskQueue.poll()
                        task?.run()
                    } finally {
                        isRunning.set(false)
                        // The flag is reset before the queue is checked, so a task added during
                        // the run is picked up by the resubmitted runnable. Example: with two
                        // queued tasks, this run executes the first, sees one left and submits a
                        // new runnable that executes the second.
                        if (!taskQueue.isEmpty()) {
                            executor.execute(DispatchRunnable(serialExecutor, 21))
                        }
                    }
                }
            }
            22 -> {
                val engineRef: EngineRef = target as EngineRef
                engineRef.engine.flutterJNI.prefetchDefaultFontManager()
            }
            23 -> {
                val workRunner: WorkRunner = target as WorkRunner
                val taskExecutor: TaskExecutor = workRunner.taskExecutor
                // The work runner is wrapped with index 24 and handed to the serial task executor
                // instead of being run on the current thread.
                val task: WorkDispatchRunnable = WorkDispatchRunnable(workRunner, 24)
                (taskExecutor as SerialTaskExecutor).execute(task)
            }
            24 -> {
                val persistedQueue: PersistedQueue = target as PersistedQueue
                // The deque is iterated under its own monitor so that it is not read while another
                // holder of that lock changes it.
                synchronized (persistedQueue.items) {
                    persistedQueue.preferences.edit()
                        .putString(
                            persistedQueue.key,
                            StringBuilder().apply {
                                // Every element is followed by the separator, including the last.
                                // Example: items "a" and "b" with separator "," are stored as
                                // "a,b,".
                                for (e: String in persistedQueue.items) {
                                    append(e)
                                    append(persistedQueue.separator)
                                }
                            }.toString(),
                        )
                        .apply()
                }
            }
            25 -> {
                val timeout: IntentTimeout = target as IntentTimeout
                Log.w("FirebaseMessaging", "Service took too long to process intent: ${timeout.intent.action} finishing.")
                // The result is completed with null so that work waiting on the intent can
                // continue even though processing did not finish.
                timeout.result.trySetResult(null)
            }
            26 -> {
                val activity: Activity = target as Activity
                // A finishing activity is not relaunched at all.
                if (activity.isFinishing) return
                val handler: Handler = ActivityRelauncher.mainHandler
                val relaunchMethod: Method? = ActivityRelauncher.relaunchMethod
                val sdk = Build.VERSION.SDK_INT

                // On API 28 and later the plain recreate() call is used without any reflection.
                if (sdk >= Build.VERSION_CODES.P) {
                    activity.recreate()
                    return
                }

                // The reflective path needs at least one of the two static hooks, and on API 26 or
                // 27 it also needs the relaunch method. Example: API 27 with no relaunch method
                // skips to the plain recreate() at the end.
                if ((sdk != Build.VERSION_CODES.O && sdk != Build.VERSION_CODES.O_MR1 || relaunchMethod != null) &&
                    (ActivityRelauncher.primaryHook != null || ActivityRelauncher.fallbackHook != null)
                ) {
                    try {
                        // The token and activity thread are read from the activity through
                        // reflective fields; if either is null, the method falls through to plain
                        // recreate().
                        val token: Any? = ActivityRelauncher.activityTokenField.get(activity)
                        val activityThread: Any? = ActivityRelauncher.activityThreadField.get(activity)
                        if (token != null && activityThread != null) {
                            val application: Application = activity.application
                            // The callbacks are registered before the relaunch so that they
                            // observe the recreated activity, and the posted task carries the
                            // token that identifies the old instance.
                            val callbacks: RelaunchCallbacks = RelaunchCallbacks(activity)
                            application.registerActivityLifecycleCallbacks(callbacks)
                            handler.post(IndexedRunnable(5, callbacks, token))

                            try {
                                // API 26/27 relaunch through reflection instead of recreate()
                                if (sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1) {
                                    relaunchMethod!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                } else {
                                    activity.recreate()
                                }
                            } catch (e: Throwable) {
                                // Cleanup is posted on failure as well as on success, so the
                                // registered callbacks are not left behind; the rethrown error is
                                // then swallowed by the outer catch.
                                handler.post(IndexedRunnable(6, application, callbacks))
                                throw e
                            }

                            handler.post(IndexedRunnable(6, application, callbacks))
                            return
                        }
                    } catch (ignored: Throwable) {
                    }
                }
                // Reached when the reflective path is not available, when the token or thread is
                // missing, or after that path throws, so the activity is still recreated.
                activity.recreate()
            }
            else -> {
                target as DeferredView
            }
        }
    }
}
