package com.ralrorel.mobile.exception

/**
 * Registration refused: an account with this e-mail already exists.
 */
class AccountAlreadyExistsException(login: String, message: String?) : AccountException(login, message)
