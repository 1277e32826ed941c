package com.ralrorel.mobile.domain.exception

/**
 * Open base for NoArchiveFoundException and NoDiFoundException; the message is required.
 */
open class NotFoundException(message: String) : Exception(message)
