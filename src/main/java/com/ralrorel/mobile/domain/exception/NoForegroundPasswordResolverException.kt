package com.ralrorel.mobile.domain.exception

/**
 * Extends IllegalStateException, so catch blocks for that type also receive it; archiveId stays
 * private.
 */
class NoForegroundPasswordResolverException(
    private val archiveId: String,
    message: String
) : IllegalStateException(message)
