package qualifiers

// Qualifiers that tell the shared executors apart.
annotation class BlockingExecutor
annotation class LightweightExecutor
annotation class BackgroundExecutor
annotation class UiExecutor
