// Stand-in for androidx's process lifecycle owner, whose counters, sent flags and registry the
// lifecycle library keeps private, and for its registry, which records the events it is given.
package androidx.lifecycle

class ProcessLifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = false
    @JvmField var stopSent = false
    @JvmField val registry = LifecycleRegistry()
}

class LifecycleRegistry {
    val events = ArrayList<Lifecycle.Event>()
    fun handleLifecycleEvent(event: Lifecycle.Event) { events += event }
}
