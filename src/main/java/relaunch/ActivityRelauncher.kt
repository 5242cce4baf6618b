/*
 * Looks up, by reflection, the main-thread ActivityThread class, an Activity's private token and
 * main-thread fields, and ActivityThread's methods for stopping and relaunching an activity. It
 * also keeps a Handler bound to the main looper. RelaunchCallbacks carries the activity and a
 * token that another thread may set.
 */
package relaunch

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

// The main-thread handler and the platform hooks that relaunch an activity on older levels.
object ActivityRelauncher {
    /**
     * Null when the class cannot be loaded; hook then yields null for every method, since the !!
     * throws inside runCatching.
     */
    private val threadClass = runCatching { Class.forName("android.app.ActivityThread") }.getOrNull()
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Unlike the method hooks, these field lookups are not wrapped, so a missing field throws
     * while the object initializes.
     */
    val activityTokenField: Field = Activity::class.java.getDeclaredField("mToken").apply { isAccessible = true }
    val activityThreadField: Field = Activity::class.java.getDeclaredField("mMainThread").apply { isAccessible = true }
    /**
     * Looks for the three-parameter form; fallbackHook looks for the two-parameter form, and
     * either is null when not declared.
     */
    val primaryHook: Method? = hook("performStopActivity", IBinder::class.java, Boolean::class.java, String::class.java)
    val fallbackHook: Method? = hook("performStopActivity", IBinder::class.java, Boolean::class.java)
    /**
     * Null unless a method with exactly these nine parameter types is declared.
     */
    val relaunchMethod: Method? = hook(
        "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java, Int::class.java,
        Boolean::class.java, android.content.res.Configuration::class.java, android.content.res.Configuration::class.java,
        Boolean::class.java, Boolean::class.java,
    )

    /**
     * Makes the found method accessible; any failure becomes null.
     */
    private fun hook(name: String, vararg types: Class<*>) =
        runCatching { threadClass!!.getDeclaredMethod(name, *types).apply { isAccessible = true } }.getOrNull()
}

// Watches the relaunch of one activity; token names the instance being replaced.
class RelaunchCallbacks(val activity: Activity) : Application.ActivityLifecycleCallbacks {
    /**
     * Volatile so a token set on one thread, as IndexedRunnable kind 5 does, is seen by the
     * others.
     */
    @Volatile
    var token: Any? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
