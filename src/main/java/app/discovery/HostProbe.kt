/*
 * Polls one host and port until a TCP connection succeeds, serving as one candidate task for
 * ServiceDiscovery. Each round checks for an active network, logs a description of it, and tries a
 * one-second connect; a missing network or a failed connect waits 15 seconds before the next
 * round. The loop ends only by connecting or by an InterruptedException from the sleep.
 */
package app.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import logging.Logger2
import app.net.addresses.getAddressesForNetwork
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.Callable

internal class HostProbe(
    private val context: Context,
    private val host: String,
    private val port: Int
) : Callable<DiscoveryResult> {
    /**
     * Queried fresh on every access, so each round sees the current network.
     */
    private val activeNetworkInfo: NetworkInfo?
        get() {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo
        }

    /**
     * Any exception from the lookup is logged and treated as no network.
     */
    private fun isNetworkActive(): Boolean {
        var result = false
        try {
            val nwi = activeNetworkInfo
            result = nwi != null
        } catch (ex: Exception) {
            Logger2.error(ex, "Can't detect if the network is active")
        }

        return result
    }

    @Throws(InterruptedException::class)
    override fun call(): DiscoveryResult {
        while (true) {
            val connectionLogMessage = "Attempt to connect to '$host'"
            if (!isNetworkActive()) {
                Logger2.info("$connectionLogMessage: no active network. Retrying in 15000...")
            } else {
                Logger2.info("$connectionLogMessage from ${describeNetwork()}")
                // The timeout is in milliseconds; a refused or timed-out connect returns false and
                // the loop falls through to the sleep.
                if (tryConnect(host, port, 1000)) {
                    Logger2.info("'$host' is reachable")
                    return DiscoveryResult(host, port)
                }
            }

            // The sleep is where an interrupt from task cancellation ends the loop, by throwing
            // InterruptedException.
            Thread.sleep(15000L)
        }
    }

    /**
     * Opens a throwaway socket only to test reachability; use closes it whether or not connect
     * succeeds. An unresolvable name surfaces as an IOException from connect and counts as
     * unreachable.
     */
    private fun tryConnect(host: String, port: Int, timeout: Int): Boolean {
        val socketAddress: SocketAddress = InetSocketAddress(host, port)
        try {
            Socket().use { socket -> socket.connect(socketAddress, timeout) }
        } catch (e: IOException) {
            Logger2.info("Socket connect IOException: ${e.message}")
            return false
        }

        return true
    }

    /**
     * Errors while describing are swallowed, since the text only feeds a log line.
     */
    private fun describeNetwork(): String {
        try {
            val nwi = activeNetworkInfo
            if (nwi != null) {
                return "network type: ${nwi.typeName}, ip: ${getAddressesForNetwork(nwi)}"
            }
        } catch (ex: Exception) {
            // don't care
        }

        return "(no active network)"
    }
}
