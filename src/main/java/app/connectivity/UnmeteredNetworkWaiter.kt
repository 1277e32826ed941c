package app.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkRequest
import app.archive2.DestinationSettingsState
import logging.Logger
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import io.reactivex.disposables.Disposable as c_2

/**
 * Waits for an unmetered network and aborts the operation when no suitable network
 * becomes available in time.
 */
class UnmeteredNetworkWaiter(context: Context) {
    private val connectivityManager : ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Whether an unmetered network is currently available.
     */
    private var unmeteredAvailable = false

    /**
     * Set in waitForConnectivity; unregisterCallbacks before that call throws
     * UninitializedPropertyAccessException.
     */
    @Volatile
    private lateinit var networkStateCallback: ConnectivityManager.NetworkCallback

    /**
     * Settings that tell whether the operation may only run over WiFi; without them an unmetered
     * network is required.
     */
    @Volatile
    private var networkState: DestinationSettingsState? = null

    @Volatile
    private var subscription: c_2? = null

    /**
     * Whether the operation was aborted because no suitable network was available.
     */
    @Volatile
    private var aborted = false

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Pending task that aborts the operation if no suitable network appears in time. */
    private var timeoutTask: Future<*>? = null

    val isAborted: Boolean
        get() = aborted

    private fun abortOperation() {
        Logger.log("No suitable network available, abort the operation")
        aborted = true
        unregisterCallbacks()
        operation.abortNoNetwork()
    }

    /**
     * Operation to abort when no suitable network is available.
     */
    @Volatile
    private lateinit var operation: CancellableOperation<*>

    /**
     * The countdown runs only while no unmetered network is up and WiFi-only is not explicitly
     * false; a null networkState counts as WiFi-only. At most one countdown is pending.
     */
    @Synchronized
    private fun updateTimeout() {
        if (unmeteredAvailable || networkState?.isWifiOnly == false) {
            timeoutTask?.let {
                // Interrupting the sleep makes waitForNetwork log and skip the abort.
                it.cancel(true)
                timeoutTask = null
            }
        } else if (timeoutTask == null && !executor.isShutdown)
            // Each loss of the last suitable network starts a fresh 5000 ms countdown.
            timeoutTask = executor.submit {
                waitForNetwork()
            }
    }

    private fun waitForNetwork() {
        Logger.log("No suitable network available, aborting in $TIMEOUT_MS ms")
        try {
            Thread.sleep(TIMEOUT_MS)

            // No network became available in time
            abortOperation()
        } catch (e: InterruptedException) {
            Logger.log("Suitable network became available, continuing")
        }
    }

    /**
     * Waits for an unmetered network when [networkState] is missing or allows WiFi only.
     *
     * @throws NoSuitableConnectionException If no unmetered network becomes available in time.
     */
    fun waitForConnectivity(
        operation: CancellableOperation<*>,
        networkState: DestinationSettingsState?,
    ) {
        this.operation = operation
        this.networkState = networkState

        val request =  NetworkRequest.Builder().apply {
            addCapability(NET_CAPABILITY_NOT_METERED)
            addCapability(NET_CAPABILITY_NOT_RESTRICTED)
        }.build()

        val latch = CountDownLatch(1)
        networkStateCallback = object : ConnectivityManager.NetworkCallback() {
            /** Unmetered networks currently up. */
            private val unmeteredNetworks = HashSet<Network>()

            private fun handleAvailability(network: Network, available: Boolean) {
                // After an abort, late callbacks are ignored so they cannot restart the countdown.
                if (isAborted) {
                    return
                }

                Logger.log(
                    "Unmetered network is " +
                        (if (available) " " else "no longer ") + "available"
                )
                if (available) {
                    // The latch opens on the first availability only; later losses do not close
                    // it.
                    latch.countDown()
                }

                // Makes the flag write and the countdown check one step against the flagFlow path.
                synchronized(this@UnmeteredNetworkWaiter) {
                    if (available) unmeteredNetworks.add(network) else unmeteredNetworks.remove(network)
                    unmeteredAvailable = unmeteredNetworks.isNotEmpty()
                    updateTimeout()
                }
            }

            override fun onAvailable(network: Network) {
                handleAvailability(network, true)
            }

            override fun onLost(network: Network) {
                handleAvailability(network, false)
            }
        }

        // Android calls onAvailable for networks that already match, so an existing unmetered
        // network opens the latch without a change.
        connectivityManager.registerNetworkCallback(request, networkStateCallback)

        networkState?.apply {
            // Settings changes re-evaluate whether the countdown should run.
            subscription = flagFlow?.subscribe {
                updateTimeout()
            }
        }

        // If WiFi-only is false, returns at once without waiting, while the callbacks keep
        // watching. Otherwise waits up to 5000 ms for the first unmetered network.
        if ((networkState == null || networkState.isWifiOnly) && !latch.await(
                TIMEOUT_MS,
                TimeUnit.MILLISECONDS
            )
        ) {
            // Aborts before throwing so the operation and callbacks are also stopped.
            abortOperation()
            throw NoSuitableConnectionException("No suitable network")
        }
    }

    fun unregisterCallbacks() {
        connectivityManager.unregisterNetworkCallback(networkStateCallback)
        subscription?.dispose()
        executor.shutdown()
    }

    companion object {
        /**
         * How long to wait for a suitable network before aborting the operation.
         */
        private const val TIMEOUT_MS = 5000L
    }
}
