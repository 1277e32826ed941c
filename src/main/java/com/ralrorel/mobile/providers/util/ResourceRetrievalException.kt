package com.ralrorel.mobile.providers.util

/**
 * A device provider (contacts, calendars, messages, media) could not be queried or read.
 */
class ResourceRetrievalException(message: String, cause: Throwable? = null) : Exception(message, cause)
