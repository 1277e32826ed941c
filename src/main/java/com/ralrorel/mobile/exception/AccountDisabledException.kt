package com.ralrorel.mobile.exception

/**
 * The account exists but is disabled.
 */
class AccountDisabledException(message: String? = null) : Exception(message)
