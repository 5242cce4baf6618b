package app.dispatch

import java.util.concurrent.CompletableFuture

// A result that is completed once.
class CompletionTarget {
    val result = CompletableFuture<Any?>()

    fun complete(value: Any?) {
        result.complete(value)
    }
}
