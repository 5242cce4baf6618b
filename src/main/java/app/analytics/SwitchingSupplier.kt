/*
 * Runs one of ten argument-free actions chosen by kind, using the operands first and second, which
 * each branch casts to its own types. The actions start a new session and notify the replay
 * handler, read package info according to the SDK level, detect Compose views, decide whether to
 * keep a screenshot, send a Flutter error reply, forward a value to a callback, schedule flushes
 * and batches on executors, and build a map of alternative JSON names. Failures in kinds 0 through
 * 2 are logged and not rethrown, so those kinds give Unit or null instead.
 */
package app.analytics

import android.content.Context
import android.os.Build
import android.view.View
import collections.EmptyMapping
import collections.MapAccess
import compat.PackageFlags
import config.AndroidSdkConfig
import descriptors.Descriptor
import descriptors.DescriptorKinds
import events.EventBatch
import events.FlushRequest
import filequeue.FileEventQueue
import flutterresult.ReplyResult
import functions.MainThreadAction
import functions.PushCallback
import json.AlternativeNames
import json.JsonFormat
import jsonsupport.NamingChecks
import kotlin.jvm.internal.Ref
import logging.ErrorLogging
import memqueue.MemoryEventQueue
import memqueue.MemoryQueueJob
import replay.ReplayRecorder
import replay.ScreenChangeCheck
import serialization.SerializationFailure
import tasks.SwitchingTask
import workers.SwitchingRunnable
import java.util.Arrays
import java.util.concurrent.Executor

class SwitchingSupplier(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : MainThreadAction {

    /**
     * Puts the config first and the context second with kind 1, which matches the casts in that
     * branch.
     */
    constructor(context: Context, config: AndroidSdkConfig) : this(1, config, context)

    override fun invoke(): Any? {
        var result: Any? = null
        return when (kind) {
            0 -> {
                val config: SdkConfig = first as AndroidSdkConfig
                val client = second as AnalyticsClient
                // The new session starts before the listener runs, so a listener failure is only
                // logged and the session change still stands.
                SessionIds.startNew(config)
                try {
                    client.sessionReplayHandler?.onSessionIdChanged()
                } catch (e: Throwable) {
                    ErrorLogging.logWithCause("onSessionIdChanged listener failed: ", e, '.', config.logger)
                }
                Unit
            }
            1 -> {
                val context = second as Context
                val config: SdkConfig = first as AndroidSdkConfig
                try {
                    // On API 33 and above, the flags overload with PackageFlags.defaultFlags() is
                    // used; older levels pass plain 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        result = context.packageManager.getPackageInfo(context.packageName, PackageFlags.defaultFlags())
                    } else {
                        result = context.packageManager.getPackageInfo(context.packageName, 0)
                    }
                } catch (e: Throwable) {
                    // On any failure, result stays null, so the caller receives null instead of an
                    // exception.
                    ErrorLogging.logWithCause("Error getting package info: ", e, '.', config.logger)
                }
                result
            }
            2 -> {
                val recorder = first as ReplayRecorder
                val view = second as View
                val state = recorder.scanState
                try {
                    // The scan state lives on the recorder and is reused between calls. Counts,
                    // depth and found are reset first so that leftovers from the previous view
                    // cannot change this detection.
                    val counts = state.counts
                    Arrays.fill(counts, 0, counts.size, 0)
                    state.depth = 0
                    state.found = false
                    result = recorder.detectCompose(view, state)
                } catch (e: Throwable) {
                    // A failed detection is logged and gives null, not false.
                    ErrorLogging.logWithCause("Session Replay Compose view detection failed: ", e, '.', recorder.config.logger)
                }
                result
            }
            3 -> {
                val check = first as ScreenChangeCheck
                val recorder = second as ReplayRecorder
                // The result means "keep": a change gives false and logs the discard, and no
                // change gives true.
                val changed = check.invoke()
                val keep = !changed
                if (changed) {
                    recorder.config.logger.log("Session Replay screenshot discarded due to screen changes.")
                }
                keep
            }
            4 -> {
                val reply = first as ReplyResult
                val error = second as Throwable
                // The error code is fixed; the message is the localized message, which may be
                // null, and no details are sent.
                reply.error("PosthogFlutterException", error.localizedMessage, null)
                Unit
            }
            5 -> {
                (first as PushCallback).invoke((second as Ref.ObjectRef<*>).element)
                Unit
            }
            6 -> {
                val executor = first as Executor
                val request = second as FlushRequest
                // Schedules a SwitchingRunnable of kind 7 for the request on the given executor
                // and returns without waiting.
                executor.execute(SwitchingRunnable(request, 7))
                Unit
            }
            7 -> {
                val queue = first as FileEventQueue
                val batch = second as EventBatch
                // Runs the batch work on the file queue's executor as a SwitchingTask of kind 27.
                queue.executor().execute(SwitchingTask(27, queue, batch))
                Unit
            }
            8 -> {
                val queue = first as MemoryEventQueue
                val batch = second as EventBatch
                // Does the same for the in-memory queue, through a MemoryQueueJob.
                queue.executor().execute(MemoryQueueJob(1, queue, batch))
                Unit
            }
            else -> {
                // collects the alternative names of every element and rejects duplicates
                val descriptor = first as Descriptor
                val format = second as JsonFormat
                // Maps each alias to the index of the element that declared it, keeping insertion
                // order.
                val names = LinkedHashMap<String, Int>()
                // The format and descriptor are checked before any names are collected.
                NamingChecks.verify(descriptor, format)
                val count = descriptor.elementsCount()
                for (i in 0 until count) {
                    val annotations: Iterable<*> = descriptor.elementAnnotations(i)
                    val matching = ArrayList<Any?>()
                    for (annotation in annotations) {
                        if (annotation is AlternativeNames) {
                            matching.add(annotation)
                        }
                    }
                    // An element's aliases are used only when it has exactly one AlternativeNames
                    // annotation; none, or more than one, counts as no aliases.
                    val alternatives = (if (matching.size == 1) matching[0] else null) as AlternativeNames?
                    if (alternatives != null) {
                        val aliases = alternatives.names
                        if (aliases != null) {
                            for (alias in aliases) {
                                val label = if (descriptor.kind() == DescriptorKinds.ENUM) "enum value" else "property"
                                // A name already present, from another element or repeated within
                                // the same one, stops the whole build. For example, if element 0
                                // "userId" and element 3 "accountId" both list "uid", element 3
                                // throws with a message naming userId as the earlier owner.
                                if (names.containsKey(alias)) {
                                    val message = "The suggested name '" + alias + "' for " + label + " " + descriptor.elementName(i) +
                                        " is already one of the names for " + label + " " +
                                        descriptor.elementName(MapAccess.valueOf(names, alias)) + " in " + descriptor
                                    throw SerializationFailure(message)
                                }
                                names[alias] = i
                            }
                        }
                    }
                }
                // An empty result gives the shared empty mapping, not the empty LinkedHashMap.
                if (names.isEmpty()) EmptyMapping.INSTANCE else names
            }
        }
    }
}
