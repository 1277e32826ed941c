/*
 * Wraps one password so Gson writes it as an encryption object holding a password field.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class EncryptionReq(password: String) {
    @SerializedName("encryption")
    private val encryption = Password(password)
    @Keep
    class Password(@SerializedName("password") var password: String)
}
