package metadata

import metadatafiles.MetadataFileStore
import java.util.concurrent.atomic.AtomicMarkableReference

// A session's user metadata; the mark on userIdRef means the id is not yet written.
class UserData(val sessionId: String, val store: MetadataFileStore) {
    val userIdRef = AtomicMarkableReference<String?>(null, false)
}
