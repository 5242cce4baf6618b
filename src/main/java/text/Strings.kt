/*
 * Joins two strings, the first placed before the second.
 */
package text

object Strings {
    fun concat(first: String, second: String): String = first + second
}
