/*
 * File checks and deletes. A failed delete is logged through the config's logger, not thrown.
 */
package files

import app.analytics.SdkConfig
import java.io.File

object FileUtils {
    fun fileExists(config: SdkConfig, file: File): Boolean = file.exists()

    fun deleteFile(file: File, config: SdkConfig) {
        if (!file.delete()) config.logger.log("Failed to delete ${file.path}.")
    }
}
