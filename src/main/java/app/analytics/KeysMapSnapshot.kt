package app.analytics

import metadata.UserData
import metadatafiles.KeyValues
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

// A user's keys (internal or custom); the mark on keysRef means they are not yet written.
class KeysMapSnapshot(val owner: UserData, val internalKeys: Boolean) {
    val keysRef = AtomicMarkableReference(KeyValues(), false)
    val pendingWrite = AtomicReference<Any?>()
}
