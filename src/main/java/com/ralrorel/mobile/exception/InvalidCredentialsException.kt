package com.ralrorel.mobile.exception

/**
 * The server refused the login and password.
 */
class InvalidCredentialsException(message: String? = null) : Exception(message)
