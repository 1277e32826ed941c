/*
 * Races every configured discovery method and returns the first host and port found. One
 * NsdDiscoverer is added when a service name is configured, and one HostProbe for each host from
 * the origin URI plus any listed IPs, all sharing the origin's port. The executor runs them
 * together, and invokeAny returns the first result that completes without throwing.
 */
package app.discovery

import android.content.Context
import android.net.Uri
import app.di.DiscoveryConfig
import logging.Logger2
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ServiceDiscovery {
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    private fun buildHostCandidates(
        context: Context,
        config: DiscoveryConfig
    ): List<HostProbe> {
        val uri = config.origin.let { Uri.parse(it) }
        val port = uri?.port ?: -1
        if (port < 0) {
            return emptyList()
        }

        val hosts = LinkedList<String>()
        if (uri?.host != null) {
            hosts.add(uri.host!!)
        }
        config.ips?.let { hosts.addAll(it) }

        if (hosts.isEmpty()) {
            return emptyList()
        }

        return hosts.map { host -> HostProbe(context, host, port) }
    }

    private fun buildServiceCandidates(
        context: Context,
        config: DiscoveryConfig
    ): List<NsdDiscoverer> {
        val serviceName = config.bonjourServiceName
        return if (serviceName == null) emptyList()
        else listOf(
            NsdDiscoverer(
                serviceName,
                context
            )
        )
    }

    @Throws(TimeoutException::class)
    fun discover(
        context: Context,
        config: DiscoveryConfig,
        timeoutMs: Long
    ): DiscoveryResult {
        Logger2.debug("Starting discovery for $config with timeout $timeoutMs ms")
        val candidates = buildServiceCandidates(
            context,
            config
        ) + buildHostCandidates(context, config)

        // Cancels the remaining tasks after the first success and throws TimeoutException if none
        // succeeds in time. It throws ExecutionException if all fail, and IllegalArgumentException
        // if no candidates were built.
        return executor.invokeAny(candidates, timeoutMs, TimeUnit.MILLISECONDS)
    }
}
