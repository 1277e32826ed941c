package com.ralrorel.mobile.exception

/**
 * The authorization answer (HTTP [code]) can't be used for the session.
 */
class AuthorizeException(val code: Int, message: String) : Exception(message)
