/*
 * Holds an application's edition, name and version as plain strings.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep

@Keep
data class Application(
    val edition: String,
    val name: String,
    val version: String
)
