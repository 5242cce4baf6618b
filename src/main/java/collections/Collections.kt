package collections

import app.analytics.SwitchingFunction

object MapAccess {
    // The value under key; a missing key throws.
    @JvmStatic
    fun <K, V> valueOf(map: Map<K, V>, key: K): V = map.getValue(key)
}

object EmptyMapping {
    // The shared empty map.
    @JvmField val INSTANCE: Map<Any?, Nothing> = emptyMap()
}

// A collection whose text lists its elements, showing itself as "(this Collection)".
abstract class BaseCollection<E> : AbstractCollection<E>() {
    override fun toString() = joinToString(", ", "[", "]") { SwitchingFunction(this, 2).invoke(it) as String }
}

// The elements of an array from start on.
class ArrayBackedSequence<E>(private val array: Array<E>, private val start: Int) : Sequence<E> {
    override fun iterator() = array.asList().subList(start, array.size).iterator()
}
