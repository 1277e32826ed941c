/*
 * Holds a report's details, reporter, device ID and nested device facts as mutable properties that
 * Gson fills by their SerializedName keys, each string defaulting to empty.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class ReportEntity : ReportRemoteEntity() {

    @SerializedName("info")
    var info: ReportInfo? = null

    @SerializedName("details")
    var details: String = ""

    @SerializedName("reporter")
    var reporter: String = ""

    /**
     * Read from the JSON key device, not deviceID.
     */
    @SerializedName("device")
    var deviceID: String = ""

    /**
     * Device, operating system and build facts, plus network reachability and continuous-backup
     * settings, all kept as strings defaulting to empty.
     */
    class ReportInfo {
        @SerializedName("deviceType")
        var deviceType = ""

        @SerializedName("osType")
        var osType = ""

        @SerializedName("osVersion")
        var osVersion = ""

        @SerializedName("model")
        var model = ""

        @SerializedName("name")
        var name = ""

        @SerializedName("buildVersion")
        var buildVersion = ""

        @SerializedName("productName")
        var productName = ""

        @SerializedName("requiredNetworkReachability")
        var requiredNetworkReachability = ""

        @SerializedName("continuousBackup")
        var continuousBackup = ""
    }
}
