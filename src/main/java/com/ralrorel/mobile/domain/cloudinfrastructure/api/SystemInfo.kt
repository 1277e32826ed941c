/*
 * Holds six private text fields describing a device's build, type, model, name and operating
 * system; its data class equality feeds DeviceStatus.equals.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
data class SystemInfo(private val buildVersion:String,
                      private val deviceType:String,
                      private val model:String,
                      private val name:String,
                      private val osType:String,
                      private val osVersion:String)
