/*
 * Models an error body with a message and nullable per-field lists of email and password texts.
 */
package com.ralrorel.mobile.domain.authorization.entity

import androidx.annotation.Keep

@Keep
data class AccountErrorV2(
    val message: String?,
    val errors: Errors?
) {

    @Keep
    data class Errors(
        val email: List<String>?,
        val password: List<String>?
    )
}
