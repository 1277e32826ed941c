package com.ralrorel.mobile.domain.exception

/**
 * A CancelException, so cancellation handlers catch it too; the message is required.
 */
class NoSuitableConnectionException(message: String, cause: Throwable? = null) :
        CancelException(message, cause)
