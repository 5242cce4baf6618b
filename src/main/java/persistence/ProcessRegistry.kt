package persistence

import android.content.Context
import app.analytics.SdkDefaults

// With a context: the clock offset recorded per pid ("clockOffset:<pid>"). With the app's code
// directories: turns tombstone text into "$exception" event properties.
class ProcessRegistry private constructor(private val context: Context?, private val directories: List<String>) {
    constructor(context: Context) : this(context, emptyList())
    constructor(directories: List<String>) : this(null, directories)

    private val preferences get() = SdkDefaults.preferences(context!!)

    fun recordOffset(pid: Int, offset: Long) {
        preferences.edit().putLong("clockOffset:$pid", offset).commit()
    }

    fun offsets(): List<Pair<Int, Long>> = preferences.all.mapNotNull { (key, value) ->
        if (key.startsWith("clockOffset:") && value is Long) key.substringAfter(':').toInt() to value else null
    }

    // Null when the text has no signal line. Frames keep the tombstone's order, innermost first.
    fun parseTombstone(text: String): Map<String, Any>? {
        val signal = text.lineSequence().firstOrNull { SIGNAL.containsMatchIn(it) }?.trim() ?: return null
        val frames = FRAME.findAll(text).map { m ->
            val (pc, path, function) = m.destructured
            val frame = mutableMapOf<String, Any>(
                "platform" to "native",
                "instruction_addr" to "0x$pc",
                "filename" to path,
                "in_app" to directories.any { path.startsWith(it) },
            )
            if (function.isNotEmpty()) frame["function"] = function
            frame
        }.toList()
        val exception = mapOf(
            "type" to SIGNAL.find(signal)!!.groupValues[1],
            "value" to signal,
            "mechanism" to mapOf("type" to "signal", "handled" to false),
            "stacktrace" to mapOf("type" to "raw", "frames" to frames),
        )
        return mapOf("\$exception_level" to "fatal", "\$exception_list" to listOf(exception))
    }

    private companion object {
        val SIGNAL = Regex("""^signal \d+ \((\w+)\)""")
        // "#00 pc 000123ab  /path/lib.so (function+12)"; the function part is optional.
        val FRAME = Regex("""#\d+ pc ([0-9a-fA-F]+)\s+(\S+)(?:\s+\(([^()+\s]+)(?:\+\d+)?\))?""")
    }
}
