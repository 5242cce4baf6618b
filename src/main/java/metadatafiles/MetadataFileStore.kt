/*
 * Stores each session's user id and key maps as Properties files named user-data, internal-keys
 * and keys. A file that does not exist reads back as an empty map.
 */
package metadatafiles

import java.io.File
import java.util.Properties

// Writes a session's user id and keys as properties files under dir/sessionId, and reads them back.
class MetadataFileStore(private val dir: File) {
    /**
     * Creates the session folder on every lookup, reads included, so a write finds its folder
     * already there.
     */
    private fun file(sessionId: String, name: String) = File(File(dir, sessionId).apply { mkdirs() }, name)

    /**
     * Null values are left out and the file is replaced whole, so writeUserId(s, null) leaves no
     * userId and readUserId then gives null.
     */
    private fun write(f: File, values: Map<String, String?>) = f.outputStream().use { out ->
        Properties().apply { values.forEach { (k, v) -> if (v != null) setProperty(k, v) } }.store(out, null)
    }

    private fun read(f: File): Map<String, String> {
        if (!f.exists()) return emptyMap()
        val p = Properties().apply { f.inputStream().use(::load) }
        return p.stringPropertyNames().associateWith(p::getProperty)
    }

    fun writeUserId(sessionId: String, id: String?) = write(file(sessionId, "user-data"), mapOf("userId" to id))
    fun readUserId(sessionId: String) = read(file(sessionId, "user-data"))["userId"]

    fun writeKeys(sessionId: String, keys: Map<String, String>, internalKeys: Boolean) =
        write(file(sessionId, if (internalKeys) "internal-keys" else "keys"), keys)
    fun readKeys(sessionId: String, internalKeys: Boolean) = read(file(sessionId, if (internalKeys) "internal-keys" else "keys"))
}

// Custom keys and their values.
class KeyValues {
    val values = HashMap<String, String>()
}
