package datastorecore

import java.io.IOException

// A stored file that could not be read back.
class StoreCorruption(message: String, cause: Throwable? = null) : IOException(message, cause)
