package sync

import java.util.concurrent.CountDownLatch

// Callers wait on the latch until startup counts it down.
class StartupGate(count: Int = 1) {
    val latch = CountDownLatch(count)
}
