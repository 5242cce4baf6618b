// Stand-in for the Flutter engine's platform view controller: it records the last flag it was given.
package io.flutter.plugin.platform

class j_2 {
    var flag: Boolean? = null

    fun d(value: Boolean) {
        flag = value
    }
}
