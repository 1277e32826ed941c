package com.ralrorel.mobile.exception

/**
 * Registration refused: the password is shorter than the server's minimum, [minSize] characters
 * (null when the server did not say).
 */
class TooShortPasswordException(login: String, minLength: Int?, message: String?) : AccountException(login, message) {

    val minSize: Int? = minLength
}
