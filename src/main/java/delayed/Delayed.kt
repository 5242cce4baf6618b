package delayed

// Starts something once its delay is over.
class DelayedStarter(private val action: Runnable) {
    fun start() = action.run()
}

// An action run after a delay.
class DelayedAction(private val action: () -> Unit) {
    fun invoke() = action()
}
