package com.ralrorel.mobile.exception

/**
 * Several field errors of one registration answer: those about the e-mail ([loginExceptions]) and
 * those about the password ([passwordExceptions]).
 */
class AccountCompositeException(
    login: String,
    errorEmail: List<AccountException>?,
    errorPassword: List<AccountException>?,
    message: String?
) : AccountException(login, message) {

    val loginExceptions: List<AccountException>? = errorEmail

    val passwordExceptions: List<AccountException>? = errorPassword
}
