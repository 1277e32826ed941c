/*
 * Maps a QR code's JSON payload to an object with Gson, using snake_case keys from SerializedName,
 * and writes it back to JSON through toString.
 */
package app.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class QrCode(
    @SerializedName("bonjour_service")
    var bonjourService: String,
    @SerializedName("destination")
    var destination: DeviceInfo?,
    @SerializedName("ip")
    var ip: List<String>,
    @SerializedName("ipv6")
    var ipv6: List<String>,
    @SerializedName("password")
    var password: String,
    @SerializedName("url")
    var url: String,
    @SerializedName("username")
    var username: String,
    @SerializedName("version")
    var version: String,
    @SerializedName("fingerprint")
    var fingerprint: String
) {

    companion object QrCodeFactory {
        /**
         * Gson throws JsonSyntaxException when the input is malformed.
         */
        fun fromJson2(json: String): QrCode {
            return Gson().fromJson(json, QrCode::class.java)
        }
    }
    /**
     * Uses the same SerializedName keys, so this output can be read back by fromJson2.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * Object stored under the destination key.
     */
    class DeviceInfo(
        @SerializedName("device_type")
        var deviceType: String,
        @SerializedName("os")
        var os: String,
        @SerializedName("vendor")
        var vendor: String,
    )
}
