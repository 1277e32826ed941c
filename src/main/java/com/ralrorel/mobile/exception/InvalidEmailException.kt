package com.ralrorel.mobile.exception

/**
 * The server does not take the login as an e-mail address.
 */
class InvalidEmailException(login: String, message: String?) : AccountException(login, message)
