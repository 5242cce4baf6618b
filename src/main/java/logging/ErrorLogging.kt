package logging

import app.analytics.SdkConfig

object ErrorLogging {
    // Logs the prefix, the error and its cause (if any), then the end mark.
    fun logWithCause(prefix: String, e: Throwable, end: Char, logger: SdkConfig.Logger) =
        logger.log(prefix + e + (e.cause?.let { ", cause: $it" } ?: "") + end)
}
