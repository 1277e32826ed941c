package com.ralrorel.mobile.domain.exception

import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import endpoint.EndpointType

/**
 * Wraps a transport cause and classifies it through two flags. Both are recomputed from the
 * cause's type on each read.
 */
class NetworkException(
    private val originatingServer: EndpointType,
    message: String?,
    cause: Throwable?
) : Exception(message, cause) {

    /**
     * True when the cause is UnknownHostException or ConnectException, meaning the host was not
     * resolved or the connection was not made.
     */
    val isConnectionFailed: Boolean
        get() {
            return cause is UnknownHostException
                    || cause is ConnectException
        }

    /**
     * Counts ProtocolException alongside SocketTimeoutException; a null or other cause makes both
     * flags false.
     */
    val isTimeoutError: Boolean
        get() {
            return cause is SocketTimeoutException
                    || cause is ProtocolException
        }
}
