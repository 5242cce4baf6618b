package coroutines

import java.util.concurrent.CompletableFuture

// A call whose result arrives later.
class PendingCall : CompletableFuture<Any?>()

// A handle on a pending call's registration.
interface CallHandle
