/*
 * Turns a NetworkInfo into the text IP addresses of matching local interfaces. Wi-Fi networks use
 * interfaces whose names contain "wlan", mobile networks use "rmnet", and any other type yields
 * null. Loopback addresses are skipped, and IPv6 addresses are returned without their zone suffix.
 */
package app.net.addresses

import android.net.NetworkInfo
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration
import java.util.LinkedHashSet

/**
 * Both checks match substrings of the type name, and Wi-Fi is tested first.
 */
fun getAddressesForNetwork(networkInfo: NetworkInfo): Set<String>? {
    return if (isWifiNetwork(networkInfo)) getAddressesByScope("wlan") else if (isMobileNetwork(networkInfo)) getAddressesByScope(
        "rmnet"
    ) else null
}

// Collects the non-loopback addresses of every interface whose name contains the scope.
private fun getAddressesByScope(scope: String): Set<String> {
    // A LinkedHashSet keeps addresses in first-seen order and merges duplicates, such as two zoned
    // forms of one IPv6 address that become identical after stripping.
    val addresses: MutableSet<String> = LinkedHashSet()
    val networkInterfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
    while (networkInterfaces.hasMoreElements()) {
        val netInterface: NetworkInterface = networkInterfaces.nextElement()
        // This is a substring test, so interfaces named "wlan0" and "wlan1" both match the "wlan"
        // scope.
        if (netInterface.name.contains(scope)) {
            val inetAddresses: Enumeration<InetAddress> = netInterface.inetAddresses
            while (inetAddresses.hasMoreElements()) {
                val networkAddress: InetAddress = inetAddresses.nextElement()
                if (networkAddress.isLoopbackAddress) continue
                if (networkAddress is Inet4Address) {
                    addresses.add(networkAddress.getHostAddress())
                } else {
                    addresses.add(stripScopeId(networkAddress.getHostAddress()))
                }
            }
        }
    }
    return addresses
}

private fun isMobileNetwork(networkInfo: NetworkInfo): Boolean {
    return networkInfo.typeName.contains("MOBILE")
}

private fun isWifiNetwork(networkInfo: NetworkInfo): Boolean {
    return networkInfo.typeName.contains("WIFI")
}

// Drops the "%interface" zone suffix of an IPv6 address.
private fun stripScopeId(inet6address: String): String {
    // For example, "fe80::1%wlan0" becomes "fe80::1", and a string without '%' is returned
    // unchanged.
    return inet6address.substringBefore('%')
}
