// Stand-in for a Flutter engine handle: its JNI side records the font manager prefetch.
package engine

class EngineHandle {
    class FlutterJNI {
        var fontManagerPrefetched = false

        fun prefetchDefaultFontManager() {
            fontManagerPrefetched = true
        }
    }

    val flutterJNI = FlutterJNI()
}
