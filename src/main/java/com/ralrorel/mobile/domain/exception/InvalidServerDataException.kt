package com.ralrorel.mobile.domain.exception

/**
 * Open base for the missing-field, missing-link and missing-body errors; message and cause are
 * optional.
 */
open class InvalidServerDataException(
    message: String? = null,
    throwable: Throwable? = null
) : Exception(message, throwable)
