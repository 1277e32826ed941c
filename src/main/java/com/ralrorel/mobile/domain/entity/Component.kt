/*
 * Holds one component's name and version; Versions lists these per application.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep

@Keep
data class Component(
    val name: String,
    val version: String
)
