/*
 * Short aliases for Kotlin's Lazy and Pair that add no behavior.
 */
package basics

typealias LazyValue<T> = Lazy<T>
typealias ValuePair<A, B> = Pair<A, B>
