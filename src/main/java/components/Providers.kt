package components

// Builds one value from the bindings of a scope.
interface Provider {
    fun provide(scope: ProviderScope): Any
}

// Names a binding by its qualifier annotation and its bound type.
data class ProviderKey(val qualifier: Class<*>, val type: Class<*>)

// Holds the bindings given to it; asking for a key with nothing bound fails.
class ProviderScope(private val bindings: Map<ProviderKey, Any>) {
    fun get(key: ProviderKey): Any = bindings[key] ?: throw NoSuchElementException("Nothing bound for $key")
}
