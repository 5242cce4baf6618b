/*
 * Runs one of thirteen small callbacks, chosen by kind, on the target and the argument. Each
 * branch casts both values to the types that branch expects, so a kind must always be paired with
 * a matching target or a ClassCastException follows. The branches report beforeSend errors, hand
 * queued events to file or memory queue executors, look up header names ignoring case, complete a
 * pending call, rebuild session data after store corruption, describe descriptor elements, and
 * submit profile or phone-credential updates through FirebaseAuth. Any kind outside 0 through 11
 * goes to the phone-credential branch.
 */
package app.analytics

import android.support.v4.media.session.a_2
import android.util.Log
import appinit.AppInstance
import collections.BaseCollection
import com.google.android.gms.internal.firebase_auth_api.J_2
import com.google.android.gms.internal.firebase_auth_api.O_2
import com.google.android.gms.internal.firebase_auth_api.m_2
import com.google.android.gms.internal.firebase_auth_api.r_2
import com.google.firebase.auth.FirebaseAuth
import coroutines.CallHandle
import coroutines.PendingCall
import datastorecore.StoreCorruption
import filequeue.FileEventQueue
import filequeue.FileQueueTask
import functions.PushCallback
import java.util.Locale
import memqueue.MemoryEventQueue
import memqueue.MemoryQueueTask
import providers.ValueProvider
import records.QueuedEvent
import serialdesc.GeneratedDescriptor
import services.AuthResultCallback
import services.PhoneCredential
import services.ProfileUpdate
import services.ProfileUpdateBuilder
import sessions.SessionData
import sessions.SessionDataSerializer
import users.FirebaseUserRecord

class SwitchingFunction(@JvmField val target: Any?, @JvmField val kind: Int) : PushCallback {

    /**
     * Stores the call as the target and fixes kind 8, so invoke completes that call; the handle
     * argument is not kept.
     */
    constructor(call: PendingCall, handle: CallHandle) : this(call, 8)

    override fun invoke(obj: Any?): Any? = when (kind) {
        0 -> {
            val client = target as AnalyticsClient
            val error = obj as Throwable
            // Only the simple class name of the error is reported, not its message or stack trace.
            client.reportError("Error in beforeSend function: " + error.javaClass.simpleName)
            Unit
        }
        1 -> a_2.u(target as ByteArray, obj as Int?)
        // The identity check stops the recursion that would follow when a collection contains
        // itself.
        2 -> if (obj === (target as BaseCollection<*>)) "(this Collection)" else obj.toString()
        3 -> {
            val queue = target as FileEventQueue
            val event = obj as QueuedEvent
            // The event is wrapped in a task and handed to the queue's own executor, and invoke
            // returns Unit without waiting for that task.
            queue.executor().execute(FileQueueTask(queue, event, 1))
            Unit
        }
        4 -> {
            val headers = target as Map<*, *>
            // The argument is compared as it is against each lowercased key, so it must already be
            // lowercase. For example, "content-type" finds the key "Content-Type" and returns it.
            // If no key matches, the result is null, and a key that is not a String throws.
            val wanted = obj as String
            // returns the original key whose lowercase form equals the wanted name
            headers.keys.find { (it as String).lowercase(Locale.ROOT) == wanted }
        }
        5 -> {
            val queue = target as MemoryEventQueue
            val event = obj as QueuedEvent
            // Works like kind 3, but on the in-memory queue.
            queue.executor().execute(MemoryQueueTask(queue, event, 0))
            Unit
        }
        6 -> (target as ValueProvider).invoke()
        7 -> {
            (target as MappingFunction).invoke(obj)
            // The mapping's own result is dropped and the input is returned unchanged, so only the
            // mapping's side effect counts.
            obj
        }
        // Completes the pending call with null whatever the argument is.
        8 -> {
            (target as PendingCall).complete(null)
            Unit
        }
        9 -> {
            val serializer = target as SessionDataSerializer
            val error = obj as StoreCorruption
            Log.w("FirebaseSessions", "CorruptionException in session data DataStore", error)
            // After logging, a fresh SessionData is returned as the replacement value: a new id
            // from the factory and the other two fields null.
            SessionData(serializer.idFactory.create(null), null, null)
        }
        10 -> {
            val descriptor = target as GeneratedDescriptor
            val index = obj as Int
            // For example, index 2 with names[2] = "id" and an element whose serial name is
            // "kotlin.String" gives "id: kotlin.String". An out-of-range index throws.
            descriptor.names[index] + ": " + descriptor.elementDescriptor(index).serialName()
        }
        11 -> {
            val builder = target as ProfileUpdateBuilder
            val user = obj as FirebaseUserRecord
            // A null photo stays null in the request; the two changed flags are copied from the
            // builder as they are.
            val photo = builder.photoUri
            val request = ProfileUpdate(builder.displayName, photo?.toString(), builder.displayNameChanged, builder.photoChanged)
            // The FirebaseAuth instance is resolved from the user's own app name, so the update
            // goes to the app that user belongs to.
            val auth = FirebaseAuth.getInstance(AppInstance.forName(user.appName))
            val client = auth.e
            val app = auth.a
            val callback = AuthResultCallback(auth, 0)
            val call: J_2 = m_2(request)
            call.b(app)
            call.d = user
            call.e = callback
            call.f = callback
            // The task is returned as soon as it is submitted; invoke does not wait for it to
            // complete.
            client.execute(call)
        }
        else -> {
            val credential = target as PhoneCredential
            val user = obj as FirebaseUserRecord
            val auth = FirebaseAuth.getInstance(AppInstance.forName(user.appName))
            val client = auth.e
            val app = auth.a
            // The call is given a clone, not the target credential itself.
            val copy = credential.clone() as PhoneCredential
            val callback = AuthResultCallback(auth, 0)
            O_2.a()
            val call: J_2 = r_2(copy, 1)
            call.b(app)
            call.d = user
            call.e = callback
            call.f = callback
            client.execute(call)
        }
    }
}
