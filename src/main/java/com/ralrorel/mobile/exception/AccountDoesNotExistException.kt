package com.ralrorel.mobile.exception

/**
 * Password reset refused: no account has this e-mail.
 */
class AccountDoesNotExistException(login: String, message: String?) : AccountException(login, message)
