package specs

// Which Dart entry the background engine runs: handler names it.
class CallbackSpec(val handler: Handler) {
    class Handler(val name: String)
}
