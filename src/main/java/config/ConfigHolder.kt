package config

// The config that the plugin was set up with.
object ConfigHolder {
    @Volatile
    @JvmStatic
    var current: AndroidSdkConfig? = null
}
