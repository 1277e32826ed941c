package com.ralrorel.mobile.domain.serialization

/**
 * Checked base for parsing failures, optionally wrapping the exception that caused it.
 */
open class ParseException(message: String, cause: Exception? = null) : Exception(message, cause)
