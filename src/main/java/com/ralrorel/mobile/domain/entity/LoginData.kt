/*
 * Login credentials with defaults for account type, grant type and client id; they serialize as
 * JSON, or as string form fields through getFieldMap.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LoginData(

    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("accountType") val accountType: Int = 1,
    @SerializedName("grant_type") val grant_type: String = "password",
    @SerializedName("client_id") val client_id: String = "backupAgent",
) {
    /**
     * Turns every field into a string, so accountType 1 becomes "1"; the keys match the JSON
     * names.
     */
    fun getFieldMap(): Map<String, String> {
        return mapOf(
            "username" to username,
            "password" to password,
            "accountType" to accountType.toString(),
            "grant_type" to grant_type,
            "client_id" to client_id,
            )
    }
}
