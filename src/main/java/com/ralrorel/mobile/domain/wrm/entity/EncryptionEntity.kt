/*
 * Holds an optional encrypted flag and password, both null by default.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

@Keep
class EncryptionEntity(
    val encrypted: Boolean? = null,
    val password: String? = null,
    ) {

}
