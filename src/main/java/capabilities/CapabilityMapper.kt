package capabilities

import android.net.NetworkCapabilities

object CapabilityMapper {
    private val transports = linkedMapOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
    )

    // Names the transports of a network; no network, or none known, gives "none".
    fun describe(capabilities: NetworkCapabilities?): List<String> =
        transports.filterKeys { capabilities?.hasTransport(it) == true }.values.toList().ifEmpty { listOf("none") }
}
