/*
 * Finds a named service over DNS-SD and resolves it to a host and port, blocking the calling
 * thread until done. Platform callbacks from discovery and resolution are turned into
 * DiscoveryOutcome values in blocking queues, which call() takes from in order. A discovery start
 * or stop failure becomes a NetworkServiceDiscoveryException, while a failed resolution moves on
 * to the next matching service found. Discovery is stopped in a finally block unless it never
 * started.
 */
package app.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import logging.Logger2
import com.ralrorel.mobile.networks.discovery.NetworkServiceDiscoveryException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

internal class NsdDiscoverer(
    private val serviceName: String,
    context: Context
) : Callable<DiscoveryResult> {
    private val nsdManager: NsdManager =
        context.getSystemService(Context.NSD_SERVICE) as NsdManager

    @Throws(NetworkServiceDiscoveryException::class, InterruptedException::class)
    override fun call(): DiscoveryResult {
        // Unbounded, so listener callbacks never block when several services arrive before they
        // are consumed.
        val discoveryResults: BlockingQueue<DiscoveryOutcome<NsdServiceInfo>> = LinkedBlockingQueue()
        // Set only when starting fails; the finally block reads it to skip stopping a discovery
        // that never began.
        val discoveryStartFailed = AtomicBoolean(false)
        val discoveryListener: NsdManager.DiscoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Logger2.info("Discovery started for $serviceType")
            }

            override fun onServiceFound(service: NsdServiceInfo?) {
                Logger2.info("Service discovered: $service")
                // Only exact name matches are queued; other services of the type are only logged.
                if (service != null && serviceName == service.serviceName) {
                    discoveryResults.put(DiscoverySuccess(service))
                }
            }

            override fun onServiceLost(nsdServiceInfo: NsdServiceInfo) {
                Logger2.debug("Service lost: $nsdServiceInfo")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Logger2.info("Discovery stopped for $serviceType")
            }

            override fun onStartDiscoveryFailed(
                serviceType: String,
                errorCode: Int
            ) {
                Logger2.info("Starting discovery failed: $serviceType")
                discoveryStartFailed.set(true)
                // Queued so the waiting take() wakes and throws rather than blocking forever.
                discoveryResults.put(DiscoveryError(errorCode))
            }

            override fun onStopDiscoveryFailed(
                serviceType: String,
                errorCode: Int
            ) {
                Logger2.info("Stopping discovery failed: $serviceType")
                // Also queued as an error, so a later take() throws with this code.
                discoveryResults.put(DiscoveryError(errorCode))
            }
        }

        try {
            // Searches only the _http._tcp type; results arrive through the listener callbacks.
            nsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)

            var serviceResolutionResult: DiscoverySuccess<DiscoveryResult>? = null
            // Loops until one resolution succeeds; a failed resolution leaves the result null and
            // waits for the next found service.
            while (serviceResolutionResult == null) {
                // Blocks until a callback posts an outcome; the when needs no else branch because
                // DiscoveryOutcome is sealed.
                val serviceInfo = when (val nextResult = discoveryResults.take()) {
                    is DiscoveryError -> {
                        throw NetworkServiceDiscoveryException(nextResult.errorCode)
                    }
                    is DiscoverySuccess -> nextResult.value
                }

                Logger2.info("Resolving service: $serviceInfo")
                // A fresh single-slot queue per attempt, so a result from one resolution can't be
                // read for another.
                val resolutionResult: BlockingQueue<DiscoveryOutcome<DiscoveryResult>> = ArrayBlockingQueue(1)
                nsdManager.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(
                            serviceInfo: NsdServiceInfo,
                            errorCode: Int
                        ) {
                            Logger2.info("Resolution failed for $serviceInfo: $errorCode.")
                            resolutionResult.put(DiscoveryError(errorCode))
                        }

                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            Logger2.info("Resolution success for $serviceInfo")
                            // hostAddress gives the numeric IP text of the resolved host.
                            val discoveredHost: String = serviceInfo.host.hostAddress
                            val discoveredPort = serviceInfo.port
                            resolutionResult.put(
                                DiscoverySuccess(
                                    DiscoveryResult(
                                        discoveredHost,
                                        discoveredPort
                                    )
                                )
                            )
                        }
                    })

                // A DiscoveryError turns into null through the safe cast; for example, a resolve
                // failure with code 3 leaves the result null and the loop takes the next found
                // service.
                serviceResolutionResult = resolutionResult.take() as? DiscoverySuccess<DiscoveryResult>
            }

            return serviceResolutionResult.value
        } finally {
            // Runs on success, exception and interruption alike.
            if (!discoveryStartFailed.get()) {
                nsdManager.stopServiceDiscovery(discoveryListener)
            }
        }
    }
}
