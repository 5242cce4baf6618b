// Stand-in for FirebaseApp looked up by name.
package appinit

data class AppInstance(val name: String) {
    companion object {
        @JvmStatic fun forName(name: String) = AppInstance(name)
    }
}
