/*
 * Pairs an encryption flag with SpecificParameters; both stay private, visible through generated
 * equals and toString.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
data class BackupOptions(
    private val encrypted: Boolean,
    private val specificParameters: SpecificParameters
)
