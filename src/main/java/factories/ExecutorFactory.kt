package factories

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Makes a single-thread executor (kind 6 for the crash scan, 7 for opt-state updates).
class ExecutorFactory(val kind: Int) : () -> ExecutorService {
    override fun invoke(): ExecutorService = Executors.newSingleThreadExecutor()
}
