package com.ralrorel.mobile.domain.exception

/**
 * ResourceAccessException subtype that requires a message, with no cause.
 */
class EmptyChoiceException(message: String) : ResourceAccessException(message)
