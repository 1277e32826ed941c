package com.ralrorel.mobile.exception

/**
 * The account server refused a request for [login]; message is the server's text.
 */
open class AccountException(val login: String, message: String?) : Exception(message)
