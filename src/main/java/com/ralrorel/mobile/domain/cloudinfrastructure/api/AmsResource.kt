/*
 * Holds five non-null strings for one resource, with no defaults, so all must be supplied.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
class AmsResource(
    val title: String,
    val type: String,
    val deviceType: String,
    val hostId: String,
    val osType: String
)
