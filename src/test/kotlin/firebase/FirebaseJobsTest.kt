/*
 * Runs Firebase- and Flutter-facing dispatch kinds under Robolectric and checks what each leaves
 * behind. It covers push tokens chosen by a metadata flag, background messaging tasks, identity
 * replies, operator lookup, persisted queues and intent timeouts, metadata files, and auth,
 * session, selector and work dispatches. Each test builds its inputs directly and calls run or
 * invoke itself, so results are asserted right after the call.
 */
package firebase

import analytics.AnalyticsHolder
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import app.analytics.KeysMapSnapshot
import app.analytics.SwitchingFunction
import app.dispatch.DispatchRunnable
import app.messaging.BackgroundTask
import app.messaging.IdentityProviderCallback
import appinit.AppInstance
import bus.MessageBus
import callbacks.PushCallback
import com.google.android.gms.internal.firebase_auth_api.m_2
import com.google.android.gms.internal.firebase_auth_api.r_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.FirebaseMessaging
import common.FirebaseIntegration
import common.TaskHelper
import config.AndroidSdkConfig
import coroutines.CallHandle
import coroutines.PendingCall
import createselector.CreateSelectorLauncher
import datastorecore.StoreCorruption
import device.DeviceContext
import device.PushTokenRegistrar
import firebasecore.FirebaseAppHandle
import getselector.GetSelectorLauncher
import installations.InstallationsClient
import io.flutter.view.FlutterCallbackInformation
import messaging.IntentTimeout
import metadata.UserData
import metadatafiles.MetadataFileStore
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import plugin.PluginState
import prefs.PersistedQueue
import services.PhoneCredential
import services.ProfileUpdate
import services.ProfileUpdateBuilder
import session.FcmSession
import sessions.SessionData
import sessions.SessionDataSerializer
import specs.CallbackSpec
import users.FirebaseUserRecord
import work.WorkRunner
import workexec.SerialTaskExecutor
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class FirebaseJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so each use reads the current test application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun pushTokenFollowsMetadataFlag() {
        val integration = FirebaseIntegration(AndroidSdkConfig())
        val registrar = PushTokenRegistrar(integration)
        // With a blank project id, kind 4 stores no token.
        FirebaseAppHandle.default = FirebaseAppHandle(ctx, FirebaseAppHandle.Options(" "))
        DispatchRunnable(registrar, 4).run()
        assertTrue(integration.tokens.isEmpty())
        val app = FirebaseAppHandle(ctx, FirebaseAppHandle.Options("p1"))
        FirebaseAppHandle.default = app
        // With a real project id, the messaging token is stored under p1.
        DispatchRunnable(registrar, 4).run()
        assertEquals(FirebaseMessaging.getInstance().token.result, integration.tokens["p1"])
        // Setting this manifest flag makes kind 4 store the installation id instead.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("firebase_messaging_installation_id_enabled", true) }
        DispatchRunnable(registrar, 4).run()
        assertEquals(InstallationsClient.getInstance(app).getId().result, integration.tokens["p1"])
    }

    @Test fun backgroundTaskKinds() {
        TaskHelper.context = ctx
        // Registers callback handle 7, so BackgroundTask can resolve it to bgMain.
        FlutterCallbackInformation.registered[7L] = FlutterCallbackInformation("bgMain")
        val state = PluginState()
        // Starts the background engine: creates the background channel with state as its handler
        // and queues the callback.
        BackgroundTask(state, CallbackSpec(CallbackSpec.Handler("app.so")), 7L).run()
        assertEquals("plugins.flutter.io/firebase_messaging_background", state.channel!!.name)
        assertSame(state, state.channel!!.handler)
        assertEquals("bgMain", state.engine!!.messenger.callbacks.single().callbackHandle.callbackName)

        val got = ArrayList<String>()
        val host = FcmSession.Host(FcmSession.Bus(MessageBus { m, h -> got += "$m@$h" }))
        // The session posts "message@handle" to the bus; once pending is marked completed, later
        // posts are dropped, so only "hi@5" arrives.
        BackgroundTask(FcmSession(host), 5L, "hi", 1).run()
        host.pending = FcmSession.Pending().apply { completed.set(true) }
        BackgroundTask(FcmSession(host), 6L, "late", 1).run()
        assertEquals(listOf("hi@5"), got)

        val holder = AnalyticsHolder()
        val done = TaskCompletionSource<Void?>()
        // Kind 2 stores 30 in the analytics value and completes done.
        BackgroundTask(holder, 30L, done, 2).run()
        assertEquals(30L, holder.analytics.a.value)
        assertTrue(done.task.isSuccessful)
    }

    @Test fun identityReplies() {
        val latch = CountDownLatch(3)
        // Kind 0 counts the latch down once for each reply: success, not implemented and error.
        IdentityProviderCallback(latch, 0).run { onSuccess(1); onNotImplemented(); onError("X", null, null) }
        assertEquals(0L, latch.count)
        val got = ArrayList<String?>()
        val cb = IdentityProviderCallback(PushCallback { got += it }, 1)
        // Kind 1 passes a string through; a non-string success and an error both give null, and
        // the error is logged with its code.
        cb.onSuccess("id1"); cb.onSuccess(5); cb.onError("X", null, null)
        assertEquals(listOf("id1", null, null), got)
        assertEquals("pushIdentityProvider threw: X ", ShadowLog.getLogsForTag("AnalyticsBridge").last().msg)
    }

    @Test fun operatorQueueAndIntentTimeout() {
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("Op")
        // lookupInProgress starts true; kind 3 reads the operator name and clears the flag.
        val device = DeviceContext(ctx).apply { lookupInProgress.set(true) }
        DispatchRunnable(device, 3).run()
        assertEquals("Op", device.networkOperatorName)
        assertFalse(device.lookupInProgress.get())

        val prefs = ctx.getSharedPreferences("q", 0)
        // Kind 24 saves the items in order, each followed by the separator.
        DispatchRunnable(PersistedQueue(prefs, "k", ",").apply { items += listOf("a", "b") }, 24).run()
        assertEquals("a,b,", prefs.getString("k", null))

        val timeout = IntentTimeout(Intent("x"))
        // Kind 25 completes the intent's result task.
        DispatchRunnable(timeout, 25).run()
        assertTrue(timeout.result.task.isComplete)
    }

    @Test fun metadataFilesReadBack() {
        val store = MetadataFileStore(tmp.newFolder())
        // Kind 10 writes the marked user id for session s1.
        val user = UserData("s1", store).apply { userIdRef.set("u1", true) }
        DispatchRunnable(user, 10).run()
        assertEquals("u1", store.readUserId("s1"))
        val keys = KeysMapSnapshot(user, true)
        // Changing the keys and marking the reference makes kind 11 write them and then clear the
        // mark.
        keys.keysRef.reference.values["k"] = "v"
        keys.keysRef.set(keys.keysRef.reference, true)
        DispatchRunnable(keys, 11).run()
        assertEquals(mapOf("k" to "v"), store.readKeys("s1", true))
        assertFalse(keys.keysRef.isMarked)
    }

    @Test fun authSessionsSelectorsAndWork() {
        // Kind 9 answers a corrupt store with new SessionData: a fresh id and no background time.
        val fresh = SwitchingFunction(SessionDataSerializer(), 9).invoke(StoreCorruption("bad")) as SessionData
        assertTrue(fresh.sessionId.isNotEmpty() && fresh.backgroundTime == null)

        val user = FirebaseUserRecord("app1")
        val builder = ProfileUpdateBuilder().setDisplayName("Ann").setPhotoUri(Uri.parse("http://x/p.png"))
        // Kind 11 turns the builder's values and changed flags into a profile-update request for
        // this user and its app.
        val update = (SwitchingFunction(builder, 11).invoke(user) as Task<*>).result as m_2
        assertEquals(ProfileUpdate("Ann", "http://x/p.png", true, true), update.request)
        assertSame(user, update.d)
        assertEquals(AppInstance("app1"), update.app)
        val credential = PhoneCredential("v", "123")
        val link = (SwitchingFunction(credential, 12).invoke(user) as Task<*>).result as r_2
        // Kind 12 links with a copy of the credential: equal but not the same object.
        assertTrue(link.credential == credential && link.credential !== credential)

        val call = PendingCall()
        // Invoking with a CallHandle completes the pending call with null.
        SwitchingFunction(call, object : CallHandle {}).invoke(1)
        assertTrue(call.isDone && call.get() == null)

        val errors = ArrayList<String?>()
        // Kinds 13 and 14 each report a selector launch failure through their callback.
        DispatchRunnable(GetSelectorLauncher { errors += it.message }, 13).run()
        DispatchRunnable(CreateSelectorLauncher { errors += it.message }, 14).run()
        assertEquals(2, errors.count { it!!.startsWith("Failed to launch the selector UI") })

        var ran = false
        // Given an executor that runs tasks inline, SerialTaskExecutor runs the work inside this
        // call, so ran is already true.
        DispatchRunnable(WorkRunner(SerialTaskExecutor { it.run() }, Runnable { ran = true }), 23).run()
        assertTrue(ran)
    }
}
