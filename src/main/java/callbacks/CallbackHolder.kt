package callbacks

// Holds a callback to run later.
class CallbackHolder(val callback: () -> Unit)
