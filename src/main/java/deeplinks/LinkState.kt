package deeplinks

// Whether the launch deep link was captured already.
object LinkState {
    @Volatile
    @JvmStatic
    var handled = false
}
