/*
 * A one-method connectivity check that a lambda can implement.
 */
package device

fun interface NetworkStatus {
    fun isConnected(): Boolean
}
