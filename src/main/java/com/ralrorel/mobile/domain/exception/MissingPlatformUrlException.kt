package com.ralrorel.mobile.domain.exception

/**
 * Plain Exception whose message defaults to "Platform URL is null".
 */
class MissingPlatformUrlException(message: String = "Platform URL is null") : Exception(message)
