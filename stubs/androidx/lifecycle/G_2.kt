// Stand-in for androidx's obfuscated process lifecycle owner (counters a/b, sent flags c/d,
// registry f), its registry v_2 (records events) and the event enum m_2.
package androidx.lifecycle

class G_2 {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = false
    @JvmField var d = false
    @JvmField val f = v_2()
}

class v_2 {
    val events = ArrayList<m_2>()
    val state get() = events.lastOrNull()
    fun e(event: m_2) { events += event }
}

enum class m_2 { ON_PAUSE, ON_STOP }
